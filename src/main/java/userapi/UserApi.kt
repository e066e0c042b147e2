/*
 * Declares two endpoints as a Retrofit interface built by
 * ApiServiceFactory.createAuthorizedService, and forwards each call unchanged, so callers get the
 * raw Response and must check its status themselves.
 */
package userapi

import app.dto.AuthenticationHistoryDto
import app.dto.VerifySecretCodeQuery
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The signed-in user's sign-in history and the check of a code-generator secret. */
class UserApi {
    interface Api {
        @GET("users/loginHistory")
        suspend fun history(@Query("page") page: Int, @Query("limit") limit: Int): Response<ArrayList<AuthenticationHistoryDto>>

        @POST("users/verifySecretCode")
        suspend fun verifySecretCode(@Body query: VerifySecretCodeQuery): Response<Unit>
    }

    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    /**
     * The caller's pageSize is sent as the limit query parameter and page as the page parameter,
     * with no checks on either.
     */
    suspend fun history(page: Int, pageSize: Int) = api.history(page, pageSize)
    suspend fun verifySecretCode(query: VerifySecretCodeQuery) = api.verifySecretCode(query)
}
