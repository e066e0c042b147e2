package app.network

import com.cylaren.trader.data.service.FailureException
import com.cylaren.trader.data.service.OfflineException
import java.io.BufferedReader
import java.io.InputStreamReader
import nm.q_2
import org.json.JSONObject
import retrofit2.HttpException

fun <T> readResponseMessage(response: q_2<T>): String {
    val reader : BufferedReader
    try {
        reader = BufferedReader(InputStreamReader(response.d()!!.source().inputStream(), Charsets.UTF_8))
    } catch (e : Exception){return response.g().message()}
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
    } catch (e : Exception){return response.g().message()}
    return if (responseString.isBlank()) response.g().message()
    else responseString
}

fun <T> q_2<T>.toApiResult(): Result<T> = try {
    val k = RequestInfo(b(), g().request().method(), g().request().url().url().toString())
    when {
        e() -> if (a() == null) Result.failure(FailureException("", k)) else Result.success(a()!!)
        !e() && d() != null -> {
            if (b() == 10) Result.failure(OfflineException())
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

fun <T> q_2<T>.toResponseWrapper(): ServiceResponse<T> {
    val k = RequestInfo(b(), g().request().method(), g().request().url().url().toString())
    val res = toApiResult()
    return ServiceResponse(res.getOrThrow(), k)
}

fun FailureException.getErrorField(key: String): String {
    return try {
        JSONObject(message).getString(key)
    } catch (e: Exception) {
        ""
    }
}

fun FailureResult.getErrorBodyField(key: String = "message") =
        try {
            JSONObject(body).getString(key)
        } catch (e: Exception) {
            ""
        }
