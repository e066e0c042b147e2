package service

/** Outcome of a digital-signature request as the signature wizard shows it. */
sealed class ApiResult {
    /**
     * A single object, since success carries nothing; compare it with is or ==.
     */
    object Success : ApiResult()
    data class Error(val message: String) : ApiResult()
}
