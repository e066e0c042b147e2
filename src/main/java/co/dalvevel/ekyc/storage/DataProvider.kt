package co.dalvevel.ekyc.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import java.io.File

/** The module's settings: the rate limit of new processes ("time" of the last request, "delay" in seconds). */
class DataProvider(context: Context) {
    /**
     * The file "ekyc" is private to the app.
     */
    val preferences: SharedPreferences = context.getSharedPreferences("ekyc", Context.MODE_PRIVATE)
}

/** Where the captured media of a process are kept: `<prefix><processId>.<ext>` in the app's files. */
class ImageStorage(private val dir: File) {
    /** The frames last kept, in memory (the portrait first); dropped with the files. */
    @JvmField var cachedFirst: Bitmap? = null
    @JvmField var cachedSecond: Bitmap? = null

    /**
     * Example: ("abc", "por_", "jpeg") gives <files>/por_abc.jpeg. A null processId puts "null"
     * into the name.
     */
    fun getFilePath(processId: String?, prefix: String, ext: String) = File(dir, "$prefix$processId.$ext").path

    /** The portrait and the video a liveness session leaves for the process, those that exist. */
    fun getFiles(processId: String?) = Pair(
        File(getFilePath(processId, "por_", "jpeg")).takeIf { it.exists() },
        File(getFilePath(processId, "vid_", "mp4")).takeIf { it.exists() },
    )
}
