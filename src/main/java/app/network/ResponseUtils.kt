/*
 * Turns Retrofit responses into Kotlin Result or ServiceResponse values and pulls single fields
 * out of JSON error text. toApiResult does the main work. A successful response with a body
 * becomes a success. Other cases become failures, mostly FailureException carrying a RequestInfo,
 * with the error body text read by readResponseMessage. toResponseWrapper builds on toApiResult
 * but throws the failure instead of returning it.
 */
package app.network

import com.cylaren.trader.data.service.FailureException
import com.cylaren.trader.data.service.OfflineException
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

/**
 * Falls back to the raw response's HTTP reason phrase when there is no error body, when reading
 * fails or when the text is blank. Lines are joined with no separator, so the newlines are lost.
 */
fun <T> readResponseMessage(response: Response<T>): String {
    val reader : BufferedReader
    try {
        reader = BufferedReader(InputStreamReader(response.errorBody()!!.source().inputStream(), Charsets.UTF_8))
    } catch (e : Exception){return response.raw().message}
    val out = StringBuilder()
    var responseString = ""
    try {
        reader.use {
            var line = reader.readLine()
            while (line != null) {
                out.append(line)
                line = reader.readLine()
            }
        }
        responseString = out.toString()
    } catch (e : Exception){return response.raw().message}
    return if (responseString.isBlank()) response.raw().message
    else responseString
}

fun <T> Response<T>.toApiResult(): Result<T> = try {
    val k = RequestInfo(code(), raw().request.method, raw().request.url.toString())
    when {
        // A successful response with a null body, such as a 204, becomes a failure with an empty
        // message.
        isSuccessful -> if (body() == null) Result.failure(FailureException("", k)) else Result.success(body()!!)
        !isSuccessful && errorBody() != null -> {
            if (code() == 10) Result.failure(OfflineException())
            else {
                val err = readResponseMessage(this)
                Result.failure(FailureException(err, k))
            }

        }
        else -> Result.failure(FailureException("", k))
    }
} catch (e: HttpException) {
    Result.failure(e)
} catch (e: Throwable) {
    Result.failure(e)
}

fun <T> Response<T>.toResponseWrapper(): ServiceResponse<T> {
    val k = RequestInfo(code(), raw().request.method, raw().request.url.toString())
    val res = toApiResult()
    // getOrThrow rethrows the failure held in the Result, so callers get an exception rather than
    // a failed Result.
    return ServiceResponse(res.getOrThrow(), k)
}

/**
 * Parses the message as a JSON object. Any parse error or missing key returns "".
 */
fun FailureException.getErrorField(key: String): String {
    return try {
        JSONObject(message).getString(key)
    } catch (e: Exception) {
        ""
    }
}

/**
 * The key defaults to "message". Invalid JSON or a missing key returns "".
 */
fun FailureResult.getErrorBodyField(key: String = "message") =
        try {
            JSONObject(body).getString(key)
        } catch (e: Exception) {
            ""
        }
