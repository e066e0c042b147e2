/*
 * Exposes three cell-phone calls to the digital signature service, each built the same way: a
 * TimedStreamFlow whose lambda creates a new DigitalSignService per call, a mapper object that
 * turns the raw response into a plain value, then collect() to yield a RequestState typed with
 * FailureResult for errors. The nested mappers hold no state, so one instance serves every call.
 */
package digitalsign

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.CaptchaRequest
import app.dto.CellPhoneDto
import app.dto.NewApiResponse
import app.dto.ServiceResponse
import app.network.FailureResult
import app.service.DigitalSignService
import service.ApiResult

class CellPhoneRepository {

    fun getAllCellPhones(): RequestState<ArrayList<CellPhoneDto>, FailureResult> =
        TimedStreamFlow<_, ArrayList<CellPhoneDto>>(serviceFlow = { DigitalSignService().getAllCellPhones() })
            .withDataMapper(CellPhoneListMapper)
            .collect()

    fun identifyCellPhone(request: CaptchaRequest): RequestState<ApiResult, FailureResult> =
        TimedStreamFlow<_, ApiResult>(serviceFlow = { DigitalSignService().identifyCellPhone(request) })
            .withDataMapper(ResultMapper)
            .collect()

    fun confirmCellPhone(cellPhoneId: Long): RequestState<ApiResult, FailureResult> =
        TimedStreamFlow<_, ApiResult>(serviceFlow = { DigitalSignService().confirmCellPhone(cellPhoneId) })
            .withDataMapper(ResultMapper)
            .collect()

    /**
     * Shared by identifyCellPhone and confirmCellPhone; the payload is never read, hence Any, and
     * only isSuccess and message decide between Success and Error(message).
     */
    object ResultMapper : (NewApiResponse<Any>) -> ApiResult {
        override fun invoke(it: NewApiResponse<Any>) = if (it.isSuccess) ApiResult.Success else ApiResult.Error(it.message)
    }

    object CellPhoneListMapper : (ServiceResponse<ArrayList<CellPhoneDto>>) -> ArrayList<CellPhoneDto> {
        override fun invoke(it: ServiceResponse<ArrayList<CellPhoneDto>>) = when {
            // sortedWith returns a new List, so it is wrapped back into an ArrayList to match the
            // declared type; an unsuccessful response yields an empty list rather than an error.
            it.isSuccess -> ArrayList(it.result.sortedWith(ValueComparator()))
            else -> arrayListOf()
        }

        // Orders cell phones ascending by their identity matching status
        class ValueComparator : Comparator<CellPhoneDto> {

            /**
             * compareValues puts a null status before any non-null one, and sortedWith is stable,
             * so phones with equal statuses keep the order the service sent.
             */
            override fun compare(target: CellPhoneDto, dest: CellPhoneDto): Int =
                compareValues(target.getIdentityMatchingStatus(), dest.getIdentityMatchingStatus())
        }
    }
}
