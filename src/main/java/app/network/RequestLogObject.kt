package app.network

import java.io.Serializable

/**
 * Holds one log entry per HTTP exchange; Gson writes these property names as the JSON keys.
 */
data class RequestLogObject(
    var path: String = "",
    var time: String = "",
    var statusCode: String = "",
    var userName: String = "",
    var requestBody: String = "",
    var responseBody: String = "",
) : Serializable
