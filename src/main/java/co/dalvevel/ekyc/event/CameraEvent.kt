/*
 * Closes the set of camera messages. Opened and RecordingStarted carry nothing and are singletons.
 * The other cases carry a frame bitmap, the camera's exception, or a picture or video result.
 */
package co.dalvevel.ekyc.event

import android.graphics.Bitmap
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult

/** What the embedded camera (CameraFragment) reports to the screens through the EventBus. */
sealed class CameraEvent {
    object Opened : CameraEvent()
    object RecordingStarted : CameraEvent()
    class Frame(@JvmField val bitmap: Bitmap) : CameraEvent()
    class Error(@JvmField val exception: CameraException) : CameraEvent()
    class PictureTaken(@JvmField val result: PictureResult) : CameraEvent()
    class Finished(@JvmField val result: VideoResult) : CameraEvent()
}
