/*
 * Exposes three fund-registration calls, each building a TimedStreamFlow around a new fund service
 * request and mapping the service response to FundResult. The registration check passes the
 * service's data through, while sendOtp and register report success only as true; every failure
 * carries the service message.
 */
package app.data.fund

import app.data.repository.TimedStreamFlow
import app.dto.FundRegisterQuery
import fund.api.FundRepository as FundService

class FundRegistrationRepository {

    fun isUserRegistered(fundTypeId: String) =
        TimedStreamFlow<_, FundResult<Boolean?>> {
            FundService().isUserRegistered(fundTypeId)
        }.withDataMapper {
            if (it.isSuccess)
                FundResult.Success(it.data)
            else
                FundResult.Error(it.message)
        }.collect()

    fun sendOtp(fundTypeId: String) =
        TimedStreamFlow<_, FundResult<Boolean>> {
            FundService().sendOtp(fundTypeId)
        }.withDataMapper {
            // The response data is ignored, so callers learn only whether the OTP request
            // succeeded.
            if (it.isSuccess)
                FundResult.Success(true)
            else
                FundResult.Error(it.message)
        }.collect()

    fun register(fundRegisterQuery: FundRegisterQuery) =
        TimedStreamFlow<_, FundResult<Boolean>> {
            FundService().register(fundRegisterQuery)
        }.withDataMapper {
            if (it.isSuccess)
                FundResult.Success(true)
            else
                FundResult.Error(it.message)
        }.collect()

}
