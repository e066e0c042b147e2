/*
 * Builds an AccountApi client through ApiServiceFactory.createAuthorizedService when the
 * repository is constructed, and forwards each call unchanged, returning the Retrofit Response as
 * is.
 */
package app.account

import app.network.ApiServiceFactory

class AccountRepository() {

    private val api: AccountApi = ApiServiceFactory.createAuthorizedService(
        AccountApi::class.java
    )

    suspend fun getAccountDetails() = api.getAccountDetails()

    suspend fun getAccountStatus() = api.getAccountStatus()

    suspend fun getAccountTransactions(
        fromDate: String,
        toDate: String,
        withAggregation: Boolean,
        lang: String
    ) = api.getAccountTransactions(fromDate, toDate, withAggregation, lang)
}
