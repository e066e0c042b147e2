package upload

import app.network.ApiServiceFactory
import okhttp3.MultipartBody
import okhttp3.RequestBody
import qm.q_2
import qm.r_2

class UploadRepository {

    /**
     * Uses the authorized service, unlike the captcha repository's public one.
     */
    val api = ApiServiceFactory.instance.createAuthorizedService(UploadApi::class.java)

    /**
     * Passes the file part and the extra form fields through unchanged.
     */
    suspend fun upload(@q_2 file: MultipartBody.Part, @r_2 params: Map<String, RequestBody>) =
        api.upload(file, params)
}
