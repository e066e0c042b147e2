/*
 * Starts image cropping either through a cropper library's result launcher or through the system
 * crop intent, and keeps the source and output Uris in mutable fields between steps. cropImage and
 * cropImageFixed check permissions first and then hand cameraUri to the launcher with one of two
 * option sets. onActivityResult and onCropImageComplete react only to successful results and, when
 * saveEnabled is true, start the crop intent through launchCamera. createCropIntent reads
 * cameraUri and then replaces it with a fresh output Uri, so cameraUri must be set before that
 * call, and saveEnabled must be non-null by the time results arrive.
 */
package app.media

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.canhub.cropper.CropImageContractOptions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Serves as the DialogHelper.ImagePicker implementation whose cropImage entry point feeds
 * cameraUri into the cropper.
 */
class CropImageHelper : DialogHelper.ImagePicker {
    companion object {
        /**
         * The three-argument constructor stores this as mediaPath; it is a relative folder under
         * DCIM.
         */
        val DEFAULT_MEDIA_PATH = Environment.DIRECTORY_DCIM + "/images"
    }

    var fragment: Fragment?
    val activity: Activity?
    // Only assigned by the three-argument constructor
    lateinit var cropImageLauncher: ActivityResultLauncher<CropImageContractOptions>
    val cropImageLauncherParam: ActivityResultLauncher<CropImageContractOptions>
    val mediaPath: String
    val saveEnabled: Boolean?

    var cameraUri: Uri? = null
    /**
     * Set by createCropIntent to a file Uri of the resolved source path, and used by
     * onActivityResult as a fallback for cameraUri when launching fails.
     */
    var cropOutputUri: Uri? = null

    /**
     * Hands the same launcher both to the delegated constructor and to the lateinit field, so both
     * launcher properties end up as the same object.
     */
    constructor(
        activity: Activity,
        cropImageLauncher: ActivityResultLauncher<CropImageContractOptions>,
        saveEnabled: Boolean?
    ) : this(activity, DEFAULT_MEDIA_PATH, saveEnabled, cropImageLauncher) {
        this.cropImageLauncher = cropImageLauncher
    }

    /**
     * Always leaves fragment null, so launchCamera goes through activity unless fragment is
     * assigned later.
     */
    constructor(
        parent: Activity?,
        mediaPath: String,
        _isPatient: Boolean?,
        cropImageLauncherParam: ActivityResultLauncher<CropImageContractOptions>
    ) {
        fragment = null
        activity = parent
        saveEnabled = _isPatient
        this.mediaPath = mediaPath
        this.cropImageLauncherParam = cropImageLauncherParam
    }

    override fun cropImage() {
        // When permissions are missing, checkPermission requests them and returns false, so the
        // caller has to call cropImage again after the grant.
        if (!checkPermission()) {
            return
        }
        startCrop()
    }

    fun cropImageFixed() {
        if (!checkPermission()) {
            return
        }
        startCropFixed()
    }

    fun launchCamera() {
        if (fragment != null)
            fragment!!.startActivityForResult(createCropIntent(), 7731)
        else
            activity?.startActivityForResult(createCropIntent(), 7731)
    }


    /**
     * cameraUri may still be null here; it is passed to the cropper unchanged.
     */
    fun startCrop() {
        cropImageLauncher.launch(
            CropImageContractOptions(
                cameraUri,
                CropImageOptions().apply {
                    outputCompressQuality = 75
                    outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE
                    outputRequestWidth = 1024
                    outputRequestHeight = 1024
                    outputCompressFormat = Bitmap.CompressFormat.PNG
                    // Only multiTouchEnabled and fixAspectRatio differ from startCropFixed; the size limit of 1024 by 1024 with
                    // RESIZE_INSIDE and PNG output are shared.
                    multiTouchEnabled = true
                    fixAspectRatio = false
                }
            )
        )
    }

    fun startCropFixed() {
        cropImageLauncher.launch(
            CropImageContractOptions(
                cameraUri,
                CropImageOptions().apply {
                    outputCompressQuality = 75
                    outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE
                    outputRequestWidth = 1024
                    outputRequestHeight = 1024
                    outputCompressFormat = Bitmap.CompressFormat.PNG
                    multiTouchEnabled = false
                    fixAspectRatio = true
                }
            )
        )
    }

    fun onActivityResult(requestCodeIn: Int, resultCodeIn: Int, data: Intent?) {
        val requestCode = requestCodeIn
        val resultCode = resultCodeIn
        try {
            // Cancelled or failed results return here without touching cameraUri.
            if (resultCode != Activity.RESULT_OK) return

            when (requestCode) {
                7733 -> {
                    // A null saveEnabled throws here, and the outer catch prints the exception.
                    if (saveEnabled!!) {
                        try {
                            launchCamera()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                7732 -> {
                    // A null data intent throws here before cameraUri changes, and the outer catch
                    // handles it.
                    cameraUri = data!!.data
                    if (saveEnabled!!) {
                        try {
                            launchCamera()
                        } catch (e: Exception) {
                            // Restores cameraUri to the source file Uri. If createCropIntent
                            // failed before assigning cropOutputUri, this uses the value from an
                            // earlier call instead.
                            cameraUri = cropOutputUri
                        }
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun createCropIntent(): Intent {
        // Both the null cameraUri and an unreadable source throw here. The true argument asks for
        // a FileProvider Uri above API 21.
        cropOutputUri = FileUriUtils.getFileUri(
            File(
                FileUriUtils.resolvePath(cameraUri!!)!!
            ), true
        )
        val cropIntent = Intent("com.android.camera.action.CROP")
// indicate image type and Uri
        cropIntent.setDataAndType(cropOutputUri, "image/*")

// set crop properties here
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        cropIntent.putExtra("crop", true)
// indicate aspect of desired crop
        cropIntent.putExtra("aspectX", 1)
        cropIntent.putExtra("aspectY", 1)
        cropIntent.putExtra("scale", true)
        // With return-data false, the cropped image is expected at EXTRA_OUTPUT rather than inside
        // the result intent.
        cropIntent.putExtra("return-data", false)
        cropIntent.putExtra(
            "outputFormat",
            Bitmap.CompressFormat.JPEG.toString()
        )
// the cropped image is written to a new output Uri
        cameraUri = createOutputUri(
            false
        )

        // cameraUri now holds the new output Uri, which is null when createOutputUri found no
        // place to write.
        cropIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            cameraUri
        )

        return cropIntent
    }

    fun createOutputUri(
        outputToInternalStorage: Boolean
    ): Uri? {
        // The folder name is built from the app label, so a label of "Notes" yields
        // DCIM/Notes-images; without an activity it falls back to "app".
        val path = activity?.let { FileUriUtils.getAppLabel(it) } ?: "app"
        var imageUri: Uri? = null
        val fileName = "$path-images"
        val pictures = Environment.DIRECTORY_DCIM + File.separator + fileName
        val savePath = Environment.getExternalStorageDirectory().toString() + File.separator + pictures
        // From API 29 a MediaStore row is inserted under the relative path. Older releases, or an
        // insert that returns null, take the file-path branch below.
        if (Build.VERSION.SDK_INT >= 29) {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, createFileName() + ".jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, pictures)
            }
            val resolver = activity?.contentResolver
            if (resolver != null) {
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            }
        }
        if (imageUri == null) {
            // If the app folder does not exist as a directory, the parent DCIM directory is used
            // instead. If DCIM is missing too, the method returns null.
            val mediaFile = when {
                File(savePath).isDirectory -> {
                    File(savePath)
                }

                else -> File(savePath).parentFile
            }
            if (mediaFile!!.exists()) {
                // createCropIntent passes false here, so on this path the result is a plain file
                // Uri.
                return FileUriUtils.getFileUri(
                    File(
                        mediaFile, "${createFileName()}.jpg"
                    ), outputToInternalStorage
                )
            }
            return null
        }
        return imageUri
    }

    fun onCropImageComplete(resultIn: CropImageView.CropResult) {
        val result = resultIn
        // Unsuccessful crops are ignored and do not trigger the crop intent.
        if (!result.isSuccessful) {
            return
        }
        try {

            if (saveEnabled!!) {
                try {
                    launchCamera()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    fun checkPermission(): Boolean {
        // The same permission list is checked and then requested, and the request runs
        // asynchronously.
        if (!PermissionHelper.hasAllPermissions(PermissionHelper.getRequiredPermissions())) {
            PermissionHelper.requestPermissions(
                activity!!,
                PermissionHelper.getRequiredPermissions()
            )
            return false
        }
        return true
    }

    fun createFileName(): String {
        // Names are unique only to the second, so two calls within one second produce the same
        // name.
        return SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    }

}
