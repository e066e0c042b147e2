/*
 * Turns TrustRepository service calls into RequestState results, with one method per endpoint and
 * no state kept between calls. Each method builds a TimedStreamFlow whose serviceFlow lambda
 * creates a new TrustRepository and calls one endpoint. It then gives withDataMapper a mapper that
 * reshapes the raw response and returns the value of collect(). The list methods copy items into
 * SubmissionInfo records, and the registration methods choose between ErrorMessage and InfoMessage
 * by a result code.
 */
package app.data.trust

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.RegistrationStatus
import app.dto.ServiceResultCode
import app.network.FailureResult
import app.order3.SubmissionInfo
import app.trust.TrustRepository

class TrustRequestRepository {
    fun getExitRequests(): RequestState<ArrayList<SubmissionInfo>, FailureResult> {
        return TimedStreamFlow<_, ArrayList<SubmissionInfo>>(
            serviceFlow = { TrustRepository().getExitRequests() }
        )
            .withDataMapper {
                val list = arrayListOf<SubmissionInfo>()
                // Items are appended one by one, so the output keeps the response order with one
                // entry per item, and an empty data list gives an empty ArrayList.
                it.result.data.forEach { sub ->
                    list.add(
                        SubmissionInfo(
                            sub.submitDate,
                            sub.exitRequestTypeTitle,
                            sub.stateTitle
                        )
                    )
                }
                list
            }
            .collect()
    }

    fun getRegisterRequests(): RequestState<ArrayList<SubmissionInfo>, FailureResult> {
        return TimedStreamFlow<_, ArrayList<SubmissionInfo>>(
            serviceFlow = { TrustRepository().getRegisterRequests() }
        )
            .withDataMapper {
                val list = arrayListOf<SubmissionInfo>()
                // This is the same mapping as getExitRequests, except that the middle field takes
                // reasonTitle instead of exitRequestTypeTitle.
                it.result.data.forEach { sub ->
                    list.add(
                        SubmissionInfo(
                            sub.submitDate,
                            sub.reasonTitle,
                            sub.stateTitle
                        )
                    )
                }
                list
            }
            .collect()
    }


    /**
     * The response's result list is returned as is, with no per-item mapping.
     */
    fun getLastEnterAndExit(): RequestState<ArrayList<RegistrationStatus>, FailureResult> {
        return TimedStreamFlow<_, ArrayList<RegistrationStatus>>(
            serviceFlow = { TrustRepository().getLastEnterAndExitRegistration() }
        ).withDataMapper { it.result }
            .collect()
    }

    fun registerContractAndTrust(): RequestState<TextMessage, FailureResult> {
        return TimedStreamFlow<_, TextMessage>(
            serviceFlow = { TrustRepository().registerContractAndTrust() }
        ).withDataMapper {
            // The result is read only on success. Otherwise the failure text is used, and a null
            // errorMessage becomes an empty string.
            if (it.isSuccess) {
                // response code 5 is shown as an error message
                if (it.result.serviceResponse == 5) {
                    TextMessage.ErrorMessage(it.result.message)
                } else {
                    TextMessage.InfoMessage(it.result.message)
                }
            } else {
                TextMessage.InfoMessage(it.errorMessage.orEmpty())
            }

        }.collect()
    }

    fun registerTrust(): RequestState<TextMessage, FailureResult> {
        return TimedStreamFlow<_, TextMessage>(
            serviceFlow = { TrustRepository().registerTrust() }
        ).withDataMapper {

            // This follows the same branching as registerContractAndTrust, but it keys on
            // result.reason and shows reasonTitle.
            if (it.isSuccess) {
                // reason code 4 is shown as an error message
                if (it.result.reason == 4) {
                    TextMessage.ErrorMessage(it.result.reasonTitle)
                } else {
                    TextMessage.InfoMessage(it.result.reasonTitle)
                }
            } else {
                TextMessage.InfoMessage(it.errorMessage.orEmpty())
            }

        }.collect()
    }

    fun storeExitRequest() : RequestState<ServiceResultCode,FailureResult> {
        return TimedStreamFlow<_, ServiceResultCode>(
            serviceFlow = { TrustRepository().storeExitRequest(0) }
        ).withDataMapper {
            // The caller gets the ServiceResultCode from the result's getServiceResult() rather
            // than the raw response.
            it.result.getServiceResult()
        }
            .collect()

    }

}
