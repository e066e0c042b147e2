/*
 * Helpers for OkHttp and Retrofit requests: reading a request body back as text, building a canned
 * HTTP response inside an interceptor, and turning a file and an object's fields into multipart
 * pieces. `UploadFileQuery` uses the file-part and field-map helpers together to prepare one
 * upload.
 */
package app.network

import java.io.File
import java.io.IOException
import java.util.HashMap

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

object RequestUtils {
    fun requestToString(request: Request) = bodyToString(request)

    fun mockResponse(chain: Interceptor.Chain, code: Int): Response {
        return createResponse(chain, code)
    }

    private fun bodyToString(request: Request): String {
        return try {
            // The body is written into an in-memory Okio buffer and read back as UTF-8; a request
            // without a body yields an empty string, and so does an IOException.
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            copy.body?.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: IOException) {
            ""
        }
    }

    private fun createResponse(chain: Interceptor.Chain, code: Int): Response {
        val text = "BODY"

        // The response echoes the chain's request, uses HTTP/1.1 with an empty status message, and
        // always carries the fixed JSON text, whatever the code.
        return Response.Builder()
            .request(chain.request())
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message("")
            .body(
                ResponseBody.create(
                    "application/json; charset=utf-8".toMediaType(),
                    text
                )
            ).build()
    }

    fun createFilePart(
        file: File?,
        name: String,
        type: String
    ): MultipartBody.Part? {
        // A null file gives a null part; otherwise the part uses the file's own name as its
        // filename.
        return file?.let {
            val requestFile = RequestBody.create(type.toMediaTypeOrNull(), it)
            MultipartBody.Part.createFormData(
                name,
                it.name,
                requestFile
            )
        }
    }

    fun toFieldMap(o: Any): Map<String, RequestBody> {
        // `declaredFields` lists only fields declared on the runtime class itself, not inherited
        // ones. Fields whose value is null are left out of the map, and every other value is sent
        // as its `toString()`.
        val fields = o.javaClass.declaredFields
        val map = HashMap<String, RequestBody>()

        fields.forEach { field ->
            field.isAccessible = true
            val value = field.get(o)
            value?.let {
                map[field.name] = toRequestBody(it.toString())
            }
        }
        return map
    }

    fun toRequestBody(value: String): RequestBody {
        return RequestBody.create("multipart/form-data".toMediaTypeOrNull(), value)
    }
}
