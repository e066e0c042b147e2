package app.dto

import java.io.Serializable

/** The preview of a contract to sign (digitalSign/contractPreview); the app reads no field of it yet. */
class DigitalSignatureContract : Serializable
