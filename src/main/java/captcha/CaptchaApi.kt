/*
 * Declares the Retrofit GET call that fetches a captcha wrapped in NewApiResponse.
 */
package captcha

import app.dto.Captcha
import app.dto.NewApiResponse
import retrofit2.Response
import retrofit2.http.GET

interface CaptchaApi {

    @GET("captcha/getCaptcha")
    suspend fun getCaptcha(): Response<NewApiResponse<Captcha>>

}
