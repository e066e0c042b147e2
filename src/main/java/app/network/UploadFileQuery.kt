/*
 * Builds the multipart file part and field map from its values when constructed.
 */
package app.network

import java.io.File

data class UploadFileQuery(
    val file: File?,
    val query: Any,
    val name: String = "file",
    val type: String = "image/png"
) {
    val filePart = RequestUtils.createFilePart(file, name, type)
    val queryMap = RequestUtils.toFieldMap(query)
}
