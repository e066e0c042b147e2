/*
 * Collects files from a per-app log folder into a zip and hands the zip to a share chooser through
 * a FileProvider URI. logFolder is fixed at construction from ActivityProvider.context, so makeZip
 * and shareLogs need a context to have existed then. shareLogs chains makeZip with its defaults
 * (all sessions, today's date) into shareFile. The companion helpers build a fresh instance per
 * call.
 */
package app.media

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@SuppressLint("SimpleDateFormat")
class LogExporter(
    val tag: String,
    path: String = "log"
) {

    var logFolder: File? = ActivityProvider.context?.let { File(it.filesDir, path) }

    enum class LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }

    fun debug(content: String) = enqueueLog(content, LogLevel.DEBUG)
    fun debugToFile(lines: List<String>) = writeToFile(lines, LogLevel.DEBUG)

    fun enqueueLog(content: String, level: LogLevel) {
        val lines = listOf(content)
        writeToFile(lines, level)
    }

    fun writeToFile(lines: List<String>, level: LogLevel) {
        // Does nothing
    }

    fun makeZip(
        session: String? = null,
        suffix: String? = SimpleDateFormat("yyyy-MM-dd").format(Date())
    ): String {
        // Keeps files whose name starts with the session and contains the suffix, where given
        val files = File(logFolder!!.path).list { _, name ->
            (session == null || name.startsWith(session)) && (suffix == null || name.contains(suffix))
        }
        // The archive goes into a "zip" subfolder of the log folder, so a later zip of the same
        // folder only picks it up if its name matches the filter; makeZip throws if logFolder is
        // null, which it is only without a context.
        val zipFolder = "${logFolder!!.path}/zip"
        val zipPath = "$zipFolder/log-$suffix.zip"
        File(zipFolder).mkdir()
        // If the folder cannot be listed, files is null, no zip is written and the returned path
        // points to no file.
        files?.let { writeZip(it.asList(), logFolder!!.path, zipPath) }
        return zipPath
    }

    fun shareFile(
        context: Context,
        zipPath: String,
        shareIntentFix: (Intent) -> Unit = {}
    ) {
        // The authority must match a FileProvider declared under this package name, and the file
        // must lie in one of its configured paths, or getUriForFile throws.
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", File(zipPath))
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Called after the send intent is built and before it is wrapped in the chooser, so the
        // caller can adjust type, extras or flags.
        shareIntentFix(intent)

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_log_file)), null)
    }

    fun shareLogs(context: Context) = shareFile(context, makeZip())

    private fun writeZip(files: List<String>, from: String, to: String) {
        // Each listed name becomes a top-level entry read from the source folder; use closes every
        // stream even if a copy throws, and putNextEntry closes the previous entry.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(to))).use { zipOut ->
            files.forEach { name ->
                FileInputStream("$from/$name").use { input ->
                    BufferedInputStream(input).use { original ->
                        val entry = ZipEntry(name)
                        zipOut.putNextEntry(entry)
                        original.copyTo(zipOut, 1024)
                    }
                }
            }
        }
    }

    companion object {
        fun debug(tag: String, content: String) = LogExporter(tag).debug(content)
        fun debugToFile(tag: String, lines: List<String>) = LogExporter(tag).debugToFile(lines)
        fun shareLogs(context: Context) = LogExporter("").shareLogs(context)
    }
}
