/*
 * Requests a captcha through the remote captcha repository and turns the API envelope into a
 * CaptchaResult wrapped in a RequestState. Callers get either the captcha data or the server's
 * message.
 */
package app.captcha

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.Captcha
import app.dto.NewApiResponse
import app.network.FailureResult
import captcha.CaptchaRepository as RemoteCaptchaRepository

class NewCaptchaRepository {

    /**
     * Fetches a captcha from the API and maps the response to a [CaptchaResult].
     */
    fun getCaptcha(): RequestState<CaptchaResult, FailureResult> {
        // A new remote repository is built each time the service flow lambda runs.
        return TimedStreamFlow<NewApiResponse<Captcha>, CaptchaResult>(serviceFlow = { RemoteCaptchaRepository().getCaptcha() })
            .withDataMapper { response ->
                if (response.isSuccess) {
                    // A successful response must carry data, because the !! throws if it is null.
                    CaptchaResult.Success(response.data!!)
                } else {
                    CaptchaResult.Failure(response.message)
                }
            }
            .collect()
    }
}
