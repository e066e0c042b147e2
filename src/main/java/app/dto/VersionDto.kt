package app.dto

import java.io.Serializable

/**
 * The version a [VersionInfo] describes; its callers read the name and the build number.
 */
data class VersionDto(val name: String = "", val number: Long = 0L) : Serializable
