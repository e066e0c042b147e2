/*
 * Sends uploads through the authorized service from ApiServiceFactory, passing the optional file
 * part and params map unchanged to UploadApi.upload.
 */
package upload

import app.network.ApiServiceFactory
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Part
import retrofit2.http.PartMap

class UploadRepository {

    val api = ApiServiceFactory.createAuthorizedService(UploadApi::class.java)

    suspend fun upload(@Part file: MultipartBody.Part?, @PartMap params: Map<String, RequestBody>) =
        api.upload(file, params)
}
