/*
 * Downloads the trust contract, decodes its Base64 content and writes it to a file under the
 * caller's path. The mapped FileSaveResult then reports the saved path or an error.
 */
package app.data.trust

import android.util.Base64
import app.data.repository.TimedStreamFlow
import app.trust.TrustRepository
import java.io.File
import java.io.FileOutputStream

class TrustContractRepository {

	fun getContract(externalPath: String) =
		TimedStreamFlow<_, FileSaveResult>(
			serviceFlow = { TrustRepository().getContract() }
		)
			.withDataMapper { trustResponse ->
				if (trustResponse.isSuccess) {
					val content = trustResponse.result.content
					// Slashes would create directory levels, so "a/b.pdf" becomes "a-b.pdf".
					val fileName = trustResponse.result.fileName.replace('/', '-')
					// The path is joined by plain concatenation, so externalPath must already end
					// with a separator.
					val filePath = saveContractFile(content, externalPath + fileName)
					// A null path means decoding or writing threw, so no message is available.
					if (filePath != null) FileSaveResult.Success(filePath) else FileSaveResult.Error(null)
				} else {
					FileSaveResult.Error(trustResponse.errorMessage)
				}
			}
			.collect()

	/**
	 * Returns the written file's path. Any exception is swallowed and yields null.
	 */
	private fun saveContractFile(base64: String, path: String): String? {
		val file = File(path)
		var filePath: String? = null
		try {
			val byteArray = Base64.decode(base64, Base64.DEFAULT)
			val fileOutputStream = FileOutputStream(file)
			fileOutputStream.write(byteArray)
			fileOutputStream.flush()
			fileOutputStream.close()
			filePath = file.path
		} catch (e: Exception) {
		}
		return filePath
	}
}
