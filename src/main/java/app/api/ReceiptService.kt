/*
 * Declares the Retrofit endpoints for receipts: a paged list, a multipart upload, cancellation by
 * id and a lookup of receipt types. All of them return retrofit2.Response, so callers check the
 * status before using the body.
 */
package app.api

import app.dto.PaginationList
import app.dto.Receipt
import app.dto.ReceiptRequestDto
import app.dto.SuccessResponse
import retrofit2.Response as ApiResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface ReceiptService {
    @GET("request/receiptList")
    suspend fun getReceipts(
        @Query("fromDate") fromDate: String?,
        @Query("toDate") toDate: String?,
        @Query("sort") sort: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
    ): ApiResponse<PaginationList<Receipt>>

    @Multipart
    @POST("request/saveReceipt/v2")
    suspend fun saveReceipt(
        @Part file: MultipartBody.Part?,
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>
    ): ApiResponse<SuccessResponse>

    @DELETE("request/cancelReceipt")
    suspend fun cancelReceipt(
        @Query("id") id: String
    ): ApiResponse<SuccessResponse>


    @GET("request/receiptTypes")
    suspend fun getReceiptTypes(): ApiResponse<ReceiptRequestDto>
}
