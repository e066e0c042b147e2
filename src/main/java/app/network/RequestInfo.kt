package app.network

/**
 * Holds a response's status code together with its request's HTTP method and full URL.
 */
data class RequestInfo(val code : Int, val method : String, val url : String)
