package digitalsign

/** The outcome of signing a contract. */
sealed class SignContractResult {
    /**
     * Success carries nothing, so one shared object serves every call.
     */
    object Success : SignContractResult()
    data class Failure(val message: String) : SignContractResult()
}
