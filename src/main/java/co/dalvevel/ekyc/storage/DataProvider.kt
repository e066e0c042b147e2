package co.dalvevel.ekyc.storage

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** The module's settings: the rate limit of new processes ("time" of the last request, "delay" in seconds). */
class DataProvider(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("ekyc", Context.MODE_PRIVATE)
}

/** Where the captured media of a process are kept: `<prefix><processId>.<ext>` in the app's files. */
class ImageStorage(private val dir: File) {
    fun getFilePath(processId: String?, prefix: String, ext: String) = File(dir, "$prefix$processId.$ext").path
}
