/*
 * Fetches one page of an agreement's confirmation history, sorted as the caller asks, by running a
 * new service call inside a timed request and returning its collected state.
 */
package agreement

import agreement2.AgreementService
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.AgreementHistory
import app.dto.PaginationList
import app.network.FailureResult

class AgreementHistoryRepository {

    fun getHistory(agreementId: String, sort: String, page: Int, pageSize: Int): RequestState<PaginationList<AgreementHistory>, FailureResult> {
        return TimedRequestFlow {
            AgreementService().getConfirmationHistory(agreementId, sort,page, pageSize)
        }.collect()
    }


}
