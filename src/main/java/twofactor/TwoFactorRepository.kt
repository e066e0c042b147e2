/*
 * Forwards each call unchanged to a TwoFactorApi service, which is created once per instance.
 */
package twofactor

import app.dto.Otp
import app.dto.OtpRequest
import app.network.ApiServiceFactory

class TwoFactorRepository {
    private val api: TwoFactorApi = ApiServiceFactory.createAuthorizedService(TwoFactorApi::class.java)

    /**
     * Relies on the interface default, so activation always posts an empty JsonObject body.
     */
    suspend fun activate() = api.activate()

    suspend fun deactivate(otp: Otp) = api.deactivate(otp)

    suspend fun sendOtpForDeactivation(request: OtpRequest) = api.sendOtpForDeactivation(request)

    suspend fun getStatus() = api.getStatus()
}
