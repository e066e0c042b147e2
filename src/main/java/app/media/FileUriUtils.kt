package app.media

import android.app.Activity
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * Provides utility functions for file URI handling and app label retrieval.
 */
object FileUriUtils {
    /**
     * Returns a Uri for the given file, using FileProvider on API levels above 21 if requested.
     *
     * @param file The file to get URI for.
     * @param outputToInternalStorage If true, a FileProvider content Uri is returned on API levels above 21.
     * @return Uri for the file.
     */
    fun buildFileUri(file: File, outputToInternalStorage: Boolean): Uri {
        // Content Uris need a FileProvider registered with the authority "<package>.provider";
        // ActivityProvider.context must be non-null.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && outputToInternalStorage) {
            // FileProvider URI creation for API levels above 21
            FileProvider.getUriForFile(
                ActivityProvider.context!!,
                "${ActivityProvider.context!!.applicationContext.packageName}.provider",
                file
            )
        } else {
            // Plain file Uri; sharing it with another app can fail on API 24 and above.
            Uri.fromFile(file)
        }
    }

    /**
     * Returns the application label for the given activity.
     *
     * @param activity The activity whose application label is retrieved.
     * @return The application label as a String.
     */
    fun readAppLabel(activity: Activity): String {
        val applicationInfo = activity.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the label is not a resource, so the literal label is used; a null
        // nonLocalizedLabel becomes the string "null".
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else activity.getString(
            stringId
        )
    }
    fun getFileUri(file: File, outputToInternalStorage: Boolean):Uri{
        return buildFileUri(file,outputToInternalStorage)
    }
    fun getAppLabel(activity: Activity):String{
        return readAppLabel(activity)
    }

    /** The file path of uri: a file: uri's own path, or a cache copy of a content: uri (null when unreadable). */
    fun resolvePath(uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        val context = ActivityProvider.context ?: return null
        return try {
            val file = File.createTempFile("upload", null, context.cacheDir)
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file.path
        } catch (e: Exception) {
            null
        }
    }
}
