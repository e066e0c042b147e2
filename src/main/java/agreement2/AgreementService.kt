/*
 * Wraps a Retrofit interface for the agreement endpoints. Each public suspend method forwards its
 * arguments unchanged to the matching Api call and returns the raw Retrofit Response, so callers
 * check the status and body themselves.
 */
package agreement2

import app.dto.Agreement
import app.dto.AgreementHistory
import app.dto.AgreementSignFormQuery
import app.dto.PaginationList
import app.dto.SuccessResponse
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Agreements the customer is asked to sign: the list, one agreement, its signing history, a signature. */
class AgreementService {
    interface Api {
        @GET("agreement/list")
        suspend fun getAgreementList(@Query("page") page: Int, @Query("limit") limit: Int, @Query("filter") filter: String): Response<PaginationList<Agreement>>

        @GET("agreement/confirmationHistory")
        suspend fun getConfirmationHistory(
            @Query("agreementId") agreementId: String,
            @Query("sort") sort: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int,
        ): Response<PaginationList<AgreementHistory>>

        /**
         * Sends the form as the JSON body; the reply only says whether the server did it.
         */
        @POST("agreement/add")
        suspend fun addAgreement(@Body form: AgreementSignFormQuery): Response<SuccessResponse>
    }

    /**
     * Built once per AgreementService through the authorized factory; every new AgreementService
     * creates its own Api proxy.
     */
    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    /**
     * Fixed to page 1 with a limit of 1, while getAgreementList takes both from the caller.
     */
    suspend fun getAgreements(filter: String) = api.getAgreementList(1, 1, filter)
    suspend fun getAgreementList(page: Int, pageSize: Int, filter: String) = api.getAgreementList(page, pageSize, filter)
    suspend fun getConfirmationHistory(agreementId: String, sort: String, page: Int, pageSize: Int) =
        api.getConfirmationHistory(agreementId, sort, page, pageSize)
    suspend fun addAgreement(form: AgreementSignFormQuery) = api.addAgreement(form)
}
