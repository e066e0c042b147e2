package callback

/** Told when a showcase sequence has been dismissed. */
interface DismissCallback {
    /**
     * Takes no arguments, so the receiver cannot tell which step was dismissed.
     */
    fun onDismiss()
}
