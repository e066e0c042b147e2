/*
 * Suspend wrappers that pass each call, with its arguments unchanged, to a FundService built by
 * ApiServiceFactory.createAuthorizedService. Each returns the Retrofit Response as it is, with no
 * error handling or caching of its own.
 */
package fund.api

import app.dto.FundRegisterQuery
import app.dto.OnlinePaymentQuery
import app.dto.RevokeFundQuery
import app.network.ApiServiceFactory

import okhttp3.MultipartBody
import okhttp3.RequestBody

class FundRepository {
    /**
     * Built when the repository is constructed, so each FundRepository instance holds its own
     * service.
     */
    val api: FundService = ApiServiceFactory.createAuthorizedService(FundService::class.java)

    suspend fun getBankAccounts(fundTypeId: String) = api.getBankAccounts(fundTypeId)

    suspend fun getFund(fundTypeId: String) = api.getFund(fundTypeId)

    suspend fun getFunds() = api.getFunds()

    suspend fun isUserRegistered(fundTypeId: String) = api.isUserRegistered(fundTypeId)

    /**
     * A null startDate or endDate is passed through, and Retrofit then leaves that query parameter
     * out of the URL.
     */
    suspend fun getIssuingOrderList(fundTypeId: String, startDate: String?, endDate: String?) =
        api.getIssuingOrderList(fundTypeId, startDate, endDate)

    /**
     * The file part may be null, and Retrofit then skips it and sends only the map's parts.
     */
    suspend fun submitCashPayment(part: MultipartBody.Part?, map: Map<String, RequestBody>) =
        api.submitCashPayment(part, map)

    suspend fun onlinePayment(fundTypeId: String, query: OnlinePaymentQuery) =
        api.onlinePayment(fundTypeId, query)

    suspend fun register(query: FundRegisterQuery) = api.register(query)

    suspend fun revoke(fundTypeId: String, query: RevokeFundQuery) =
        api.revoke(fundTypeId, query)

    suspend fun getRevokeOrderList(fundTypeId: String, startDate: String?, endDate: String?) =
        api.getRevokeOrderList(fundTypeId, startDate, endDate)

    suspend fun sendOtp(fundTypeId: String) = api.sendOtp(fundTypeId)

    suspend fun getTurnOversPerCustomer(
        fundTypeId: String,
        startDate: String?,
        endDate: String?
    ) = api.getTurnOversPerCustomer(fundTypeId, startDate, endDate)
}
