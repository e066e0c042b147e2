/*
 * Holds an upload type string, and is Serializable so it can travel through Java serialization.
 */
package app.upload

import java.io.Serializable

data class UploadQuery(val type: String) : Serializable
