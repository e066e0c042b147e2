/*
 * Outcome of saving a file: either the written path or an error message, which may be null.
 */
package app.data.trust

sealed class FileSaveResult {
	data class Success(val path: String) : FileSaveResult()
	data class Error(val errorMessage: String?) : FileSaveResult()
}
