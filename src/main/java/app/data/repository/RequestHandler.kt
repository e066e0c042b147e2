package app.data.repository

/**
 * [RequestHandler] is an interface that handles emitted events.
 */
interface RequestHandler {
    /**
     * Called with every value a collector receives, once per emission.
     */
    fun <T> handle(emit: T)
}
