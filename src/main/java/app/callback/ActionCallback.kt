package app.callback

/**
 * General callback for simple success/failure actions.
 */
interface ActionCallback {
    /**
     * Reports that the action completed; no result value is carried.
     */
    fun onSuccess()
    fun onFailure()
}
