package digitalsign

import app.dto.DigitalSignatureContract

/** A contract preview: the contract, a server code when none came, or a failure message. */
sealed class ContractPreviewResult {
    /**
     * Sealed, so a when over it must cover Code, Data and Failure.
     */
    data class Code(val code: Int) : ContractPreviewResult()
    data class Data(val contract: DigitalSignatureContract) : ContractPreviewResult()
    data class Failure(val failureMessage: String) : ContractPreviewResult()
}
