/*
 * Runs one file upload inside TimedRequestFlow and returns the RequestState from collect(), which
 * carries either an upload response or a FailureResult.
 */
package app.upload

import upload.UploadRepository as UploadRemoteRepository
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.SuccessResponse as UploadResponse
import app.network.FailureResult
import app.network.UploadFileQuery

class UploadRepository {
    fun upload(uploadQuery: UploadFileQuery): RequestState<UploadResponse, FailureResult> = TimedRequestFlow {
        // The remote UploadRepository is aliased so it does not clash with this class's name. A
        // new instance is made on each call and gets the file part and form fields from the
        // UploadFileQuery.
        val uploadRepository = UploadRemoteRepository()
        uploadRepository.upload(uploadQuery.filePart, uploadQuery.queryMap)
    }.collect()
}
