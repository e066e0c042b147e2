/*
 * Creates a TrustApi client through ApiServiceFactory.createAuthorizedService when constructed,
 * and passes every call straight through. Callers therefore receive the Retrofit Response and must
 * check both its HTTP status and the TrustResponse body themselves.
 */
package app.trust

import app.network.ApiServiceFactory

class TrustRepository() {

    private val api: TrustApi =
        ApiServiceFactory.createAuthorizedService(TrustApi::class.java)

    suspend fun registerTrust() = api.registerTrust()

    suspend fun getInquireStatusCustomerContract() =
        api.getInquireStatusCustomerContract()

    suspend fun getCustomerState() =
        api.getCustomerState()

    suspend fun registerContractAndTrust() =
        api.registerContractAndTrust()

    /**
     * The type value is forwarded untouched, and no range check happens at this layer.
     */
    suspend fun storeExitRequest(type: Int) =
        api.storeExitRequest(type)

    suspend fun getContract() =
        api.getContract()

    suspend fun getRegisterRequests() =
        api.getRegisterRequests()

    suspend fun getExitRequests() =
        api.getExitRequests()

    suspend fun getActiveSecuritiesInTrust() =
        api.getActiveSecuritiesInTrust()

    suspend fun getLastEnterAndExitRegistration() =
        api.getLastEnterAndExitRegistration()

    suspend fun getValidTimeForProcessExitRequest() =
        api.getValidTimeForProcessExitRequest()
}
