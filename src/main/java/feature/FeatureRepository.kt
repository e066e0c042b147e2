package feature

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.PaginationMetaDto
import app.dto.VersionInfo
import app.network.FailureResult
import app.sellerel.SelleRelRepository as FeatureService

class FeatureRepository {

    /**
     * Returns the request outcome as a RequestState rather than throwing, with errors as
     * FailureResult.
     */
    fun getFeatures(
        os: String,
        page: Int,
        limit: Int
    ): RequestState<PaginationMetaDto<VersionInfo>, FailureResult> {
        return TimedRequestFlow {
            // A new FeatureService is built on every call, so no service state carries over
            // between page requests.
            FeatureService().fetchSelleRel(os, page, limit)
        }.collect()
    }
}
