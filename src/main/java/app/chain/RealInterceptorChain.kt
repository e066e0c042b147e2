package app.chain

import app.inflation.Interceptor
import app.inflation.Request
import app.inflation.Response

/**
 * index is the next interceptor to run; each proceed builds a new chain at index + 1.
 */
class RealInterceptorChain(
    private val interceptors: List<Interceptor>, private val index: Int, private val request: Request
) : Interceptor.Chain {

    /**
     * Executes the chain of interceptors and returns the final response.
     *
     * @param request The request to be processed.
     * @return The final response after executing the chain of interceptors.
     */
    override fun proceed(request: Request): Response {
        // Reached when the list is empty or the last interceptor calls proceed instead of
        // returning a response.
        if (index >= interceptors.size) {
            throw AssertionError("no interceptors added to the chain")
        }

        // With three interceptors, the chain at index 0 runs interceptor 0 and hands it a chain at
        // index 1.
        val next = RealInterceptorChain(interceptors, index + 1, request)
        val interceptor = interceptors[index]
        return interceptor.intercept(next)
    }

    override fun request(): Request = request
}
