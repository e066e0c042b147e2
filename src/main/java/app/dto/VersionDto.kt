package app.dto

import java.io.Serializable

/**
 * The version a [VersionInfo] describes; its callers read the name.
 */
data class VersionDto(val name: String = "") : Serializable
