package co.dalvevel.ekyc.repository.component

/** What a request of the module has come to: its [status], read by the screens. */
class ApiResult<T>(@JvmField val status: Response<T>) {
    /** The request has ended, well or not. */
    fun isCompleted() = status is Response.Success || status is Response.Error
    /**
     * Same as isCompleted; Loading and InProgress are neither completed nor successful.
     */
    fun isFinished() = isCompleted()
    fun isSuccessful() = status is Response.Success
    val isSuccess get() = isSuccessful()
}

/** The stages of a request: started, under way (upload percent), done with its data, or failed. */
sealed class Response<T>(@JvmField val data: T? = null) {
    class Loading<T> : Response<T>()
    class InProgress<T>(@JvmField val percent: Int) : Response<T>()
    /**
     * Data may be null, even on success.
     */
    class Success<T>(data: T?) : Response<T>(data)
    /**
     * Carries no data; data is always null here.
     */
    class Error<T>(@JvmField val error: ErrorInfo) : Response<T>()
}

/** A failed request: the server's status code (-1 when no answer came) and its message. */
class ErrorInfo(@JvmField val code: Int, @JvmField val message: String?)
