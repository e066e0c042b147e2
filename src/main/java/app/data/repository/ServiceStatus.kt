package app.data.repository

/**
 * [ServiceStatus] is a sealed interface that contains the status of the peripheral service. It
 * provides three types: the Normal status, the Critical status, and the Unavailable status.
 */
sealed interface ServiceStatus {
    /**
     * Critical carries the text to show; Unavailable means no endpoint answered.
     */
    object NormalServiceStatus : ServiceStatus
    data class Critical(val text: String) : ServiceStatus
    object UnavailableServiceStatus : ServiceStatus
}
