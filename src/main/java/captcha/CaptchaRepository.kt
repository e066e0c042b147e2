/*
 * Forwards captcha requests to a service built by ApiServiceFactory's public factory.
 */
package captcha

import app.network.ApiServiceFactory

class CaptchaRepository {
    val api = ApiServiceFactory.createPublicService(CaptchaApi::class.java)

    suspend fun getCaptcha() = api.getCaptcha()
}
