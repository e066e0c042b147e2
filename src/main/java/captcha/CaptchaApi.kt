package captcha

import app.dto.Captcha
import app.dto.NewApiResponse
import nm.q_2
import qm.f_2

/**
 * Endpoint for fetching a captcha; the call is a suspending network request.
 */
interface CaptchaApi {

    @f_2("captcha/getCaptcha")
    suspend fun getCaptcha(): q_2<NewApiResponse<Captcha>>

}
