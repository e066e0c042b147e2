/*
 * Passes receipt upload, listing, type lookup and cancellation through to ReceiptService, and
 * returns each Retrofit response unchanged.
 */
package app.api

import app.network.ApiServiceFactory
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ReceiptRepository {
    private val api =
        ApiServiceFactory.createApiKeyService(ReceiptService::class.java)

    /**
     * filePart may be null; Retrofit then leaves that part out, so only the form fields in
     * queryMap are sent.
     */
    suspend fun saveReceipt(filePart: MultipartBody.Part?, queryMap: Map<String, RequestBody>) =
        api.saveReceipt(filePart, queryMap)

    suspend fun getReceiptTypes() = api.getReceiptTypes()

    suspend fun getReceipts(
        fromDate: String?,
        toDate: String?,
        sort: String,
        page: Int,
        limit: Int
    ) = api.getReceipts(fromDate, toDate, sort, page, limit)

    suspend fun cancelReceipt(id: String) = api.cancelReceipt(id)
}
