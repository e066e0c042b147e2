package app.dto

import java.io.Serializable

/**
 * One row of a version's contents: its type ("title", "link", ...), its text and its url.
 */
data class VersionContent(var type: String = "", var content: String = "", var url: String = "") : Serializable
