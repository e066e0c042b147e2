/*
 * Declares a multipart POST to upload/ carrying an optional file part plus named text parts from
 * params; JvmSuppressWildcards keeps the map's value type exactly RequestBody for Retrofit.
 */
package upload

import app.dto.SuccessResponse as UploadResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

interface UploadApi {

    @Multipart
    @POST("upload/")
    suspend fun upload(
        @Part file: MultipartBody.Part?,
        @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>
    ): Response<UploadResponse>

}
