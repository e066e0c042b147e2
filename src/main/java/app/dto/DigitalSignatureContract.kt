package app.dto

import java.io.Serializable

/** The preview of the contracts to sign (digitalSign/contractPreview): the PDF, Base64 encoded. */
data class DigitalSignatureContract(
    var content: String = ""
) : Serializable
