package app.network

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Adds the provided headers to each request. When a header holds an empty bearer token
 * or the server answers 401, calls [onUnauthorized] and sends the original request again.
 */
class AuthInterceptor(
    private val onUnauthorized: (() -> Unit)?,
    private val headersProvider: (() -> ArrayList<Pair<String, String>>?)
) : Interceptor {
    /**
     * When offline, returns a made-up response without calling the server.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!NetworkMonitor.isOnline())
            return RequestUtils.mockResponse(chain, 10) // custom response with the offline code

        val originalRequest: Request = chain.request()
        val requestBuilder = originalRequest.newBuilder()
        // The provider runs on every request, so it always reflects the header list captured at
        // build time.
        headersProvider()?.forEach { (key, value) ->
            if (key.isNotEmpty() && value.isNotEmpty()) {
                requestBuilder.addHeader(key, value)
            }
        }
        val newRequest: Request = requestBuilder.build()
        val response = chain.proceed(newRequest)

        // Empty bearer token or 401: notify and send the original request again
        if (headersProvider()?.any { it.second == "Bearer " } == true || response.code == 401) {
            onUnauthorized?.invoke()
            response.close()
            // The retry sends the request without the added headers, and its response is returned
            // whatever its code.
            return chain.proceed(chain.request())
        }
        return response
    }


}
