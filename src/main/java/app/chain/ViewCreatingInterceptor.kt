package app.chain

import android.view.View
import app.inflation.Interceptor
import app.inflation.Response

/** Knows how to create the view from a request. */
class ViewCreatingInterceptor : Interceptor {
    /**
     * Handles the interception of a view creation request and provides the appropriate view.
     *
     * @param chain The interceptor chain.
     * @return The intercepted view response.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Never calls chain.proceed, so this interceptor ends the chain and must be placed last.
        return request.factory().onCreateView(
            request.parent(), request.name(), request.context(), request.attrs()
        ).run {
            Response(
                this,
                this?.javaClass?.name ?: request.name(),
                request.context(),
                request.attrs()
            )
        }
    }
}
