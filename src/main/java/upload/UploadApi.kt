package upload

import app.dto.UploadResponse
import nm.q_2
import okhttp3.MultipartBody
import okhttp3.RequestBody
import qm.l_2
import qm.o_2
import qm.r_2

/**
 * Multipart upload endpoint: one file part plus named text parts.
 */
interface UploadApi {

    @l_2
    @o_2("upload/")
    suspend fun upload(
        @qm.q_2 file: MultipartBody.Part,
        @r_2 params: Map<String, RequestBody>
    ): q_2<UploadResponse>

}
