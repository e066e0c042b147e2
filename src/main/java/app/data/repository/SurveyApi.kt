/*
 * Retrofit client, on the authorized service, that fetches the polls of one type and posts the
 * customer's answers; both calls return the raw Response.
 */
package app.data.repository

import app.dto.SurveyDataDto
import app.dto.SurveySubmission
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The polls the app asks the customer, and the answers it sends back. */
class SurveyApi {
    interface Api {
        /**
         * The reply carries new polls to merge as well as withdrawn ones by id and version.
         */
        @GET("poll/list")
        suspend fun getSurveys(@Query("type") type: Int): Response<SurveyDataDto>

        /**
         * The answers go as the JSON body; no reply body is typed, so only the status tells the
         * outcome.
         */
        @POST("poll/result")
        suspend fun sendPollResult(@Body result: SurveySubmission): Response<Unit>
    }

    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    suspend fun getSurveys(type: Int) = api.getSurveys(type)
    suspend fun sendPollResult(result: SurveySubmission) = api.sendPollResult(result)
}
