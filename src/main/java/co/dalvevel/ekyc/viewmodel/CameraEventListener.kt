/*
 * Saves a taken picture to the path the view model's image storage gives for the process and, once
 * it is written, moves the signature fragment on to its next step.
 */
package co.dalvevel.ekyc.viewmodel

import co.dalvevel.ekyc.ui.kyc.SignatureFragment
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import java.io.File

/** The signature camera's listener: keeps the picture as `sig_<processId>.jpeg` and moves the flow on. */
class CameraEventListener(private val fragment: SignatureFragment) : CameraListener() {
    override fun onPictureTaken(result: PictureResult) {
        fragment.isCapturing = true
        val viewModel = fragment.viewModel.value as KycViewModel
        // isCapturing stays true until the file callback. Navigation happens only if a file came
        // back and the fragment still has a view.
        result.toFile(File(viewModel.getImageStorage().getFilePath(viewModel.getProcessId(), "sig_", "jpeg"))) { file ->
            fragment.isCapturing = false
            if (file != null && fragment.view != null) fragment.navigateToNext(fragment)
        }
    }
}
