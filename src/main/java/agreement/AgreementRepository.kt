/*
 * Loads agreements from the service, either by id or as a page filtered by title, building a JSON
 * filter string each time and collecting a timed request into a request state.
 */
package agreement

import agreement2.AgreementService
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.Agreement
import app.dto.PaginationList
import app.network.FailureResult

class AgreementRepository {
    fun get(id: String): RequestState<PaginationList<Agreement>, FailureResult> {
        // The id is placed without quotes, so an id of 42 gives {"Id":42}.
        val query = "{\"Id\":${id}}"
        return TimedRequestFlow {
            AgreementService().getAgreements(query)
        }.collect()
    }

    fun getAll(
        page: Int,
        pageSize: Int,
        title: String,
    ): RequestState<PaginationList<Agreement>, FailureResult> {
        return TimedRequestFlow {
            // escape characters that would break the JSON query
            val escapedTitle = title.replace("\\", "\\\\").replace("\"", "\\\"")
            // For a title of a"b the filter becomes {"Title":"a\"b"}.
            val query = "{\"Title\":\"$escapedTitle\"}"
            AgreementService().getAgreementList(page, pageSize, query)
        }.collect()
    }


}
