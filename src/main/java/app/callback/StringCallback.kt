package app.callback

/**
 * General callback that reports a string result or a string error.
 */
interface StringCallback {
    /**
     * Receives the result text when the operation succeeds.
     */
    fun onResult(result: String)
    fun onError(error: String)
}
