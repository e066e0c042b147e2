/*
 * Forwards each club call unchanged to a single ClubApi service, built by
 * ApiServiceFactory.createAuthorizedService when the repository is created, and returns the raw
 * Response.
 */
package club.ellazo

import app.network.ApiServiceFactory
import app.dto.CashPriceQuery

class ClubRepository {

    private val api = ApiServiceFactory.createAuthorizedService(ClubApi::class.java)

    suspend fun login(query: CashPriceQuery) = api.login(query)

    suspend fun getClubInfo() = api.getInfo()

    suspend fun requestCash(query: CashPriceQuery) =
        api.requestCash(query)

    suspend fun getClubProfile() = api.getProfile()
}
