package api

import app.dto.CategoryDto
import app.dto.FeedbackQuery
import app.dto.PaginationMetaDto
import app.network.ApiServiceFactory
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Beta feedback: its categories a page at a time, and sending one. Snake-case JSON, like the guides. */
class FeedbackApi {
    interface Api {
        /**
         * This list pages with per_page, not limit as the other lists do.
         */
        @GET("feedback_category")
        suspend fun getFeedback(@Query("page") page: Int, @Query("per_page") perPage: Int): Response<PaginationMetaDto<CategoryDto>>

        @POST("feedback")
        suspend fun addFeedback(@Body query: FeedbackQuery): Response<Unit>
    }

    /**
     * Built with the API-key service rather than the authorized one.
     */
    private val api = ApiServiceFactory.createApiKeyService(Api::class.java)

    suspend fun getFeedback(page: Int, pageSize: Int) = api.getFeedback(page, pageSize)
    suspend fun addFeedback(query: FeedbackQuery) = api.addFeedback(query)
}
