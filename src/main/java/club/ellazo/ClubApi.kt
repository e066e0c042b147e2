/*
 * Declares the customer club HTTP endpoints as Retrofit suspend calls; each returns the raw
 * Response, so callers read the status and body themselves.
 */
package club.ellazo

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import app.dto.CashPriceQuery
import app.dto.CustomerClubInfo
import app.dto.ClubLoginDto as LoginResponse
import app.dto.ProfileDto

interface ClubApi {

    @POST("customerClub/login")
    suspend fun login(@Body query: CashPriceQuery): Response<LoginResponse>

    @GET("customerClub/info")
    suspend fun getInfo(): Response<CustomerClubInfo>

    /**
     * Takes the same CashPriceQuery body type as login; a success carries no body, only the
     * status.
     */
    @POST("customerClub/requestCash")
    suspend fun requestCash(@Body query: CashPriceQuery): Response<Unit>

    @GET("customerClub/profile")
    suspend fun getProfile(): Response<ProfileDto>
}
