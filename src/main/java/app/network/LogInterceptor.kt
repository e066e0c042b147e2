/*
 * An OkHttp interceptor that lets each request proceed and then, outside release builds, appends
 * one JSON line describing the exchange to a file named after the current day in logDirectory. The
 * response is always returned unchanged, and errors while logging are caught. Nothing is logged
 * when logDirectory is empty or when the URL contains any entry of exceptionPaths.
 */
package app.network

import app.media.DateUtils
import app.media.LogFileWriter
import com.cylaren.asatrader.BuildConfig
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class LogInterceptor(
    private val logDirectory: String,
    private val exceptionPaths: ArrayList<String>,
    private val userName: String,
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val response = chain.proceed(request)
        val responseBody = try {
            // peekBody buffers a copy of the body without consuming it, so the caller can still
            // read the original. A limit of Long.MAX_VALUE means the whole body is held in memory.
            // An empty body is recorded as "--".
            val clone = response.peekBody(Long.MAX_VALUE).string()
            clone.ifEmpty { "--" }
        } catch (e: Exception) {
            e.toString()
            "--"
        }

        var exceptionCase = false
        // This is a substring match on the full URL, query included. For example, the entry
        // "login" matches ".../api/login?x=1".
        for (s in exceptionPaths) if (request.url.toString().contains(s)) {
            exceptionCase = true
            break
        }
        // request logs are written only outside release builds
        if (BuildConfig.BUILD_TYPE != "release" && logDirectory.isNotEmpty() && !exceptionCase) try {
            val path = request.url.toString()
            val timestamp = DateUtils.formatTimestamp()
            val statusCode = response.code.toString()
            val user = userName.ifEmpty { "--" }
            // Requests without a body, such as a GET, are recorded as "--".
            val requestBody = if (request.body != null) RequestUtils.requestToString(request) else "--"
            val log = RequestLogObject(path, timestamp, statusCode, user, requestBody, responseBody)
            val jsonLog = Gson().toJsonTree(log).toString()

            val dir = File(logDirectory)
            val filePath = "${dir.path}/${DateUtils.formatToday()}"
            // If today's file does not exist yet, the whole directory is deleted first, so only
            // the current day's file remains. On the first request of a new day, the previous
            // day's file is removed.
            if (LogFileWriter.fileExists(filePath))
                File(filePath).appendText("$jsonLog\n")
            else {
                dir.deleteRecursively()
                LogFileWriter.writeFileInDirectory(dir.path, DateUtils.formatToday(), "$jsonLog\n")
            }
        } catch (e: Exception) {
            "saving request log error: ${e.message}"
        }
        return response
    }

}
