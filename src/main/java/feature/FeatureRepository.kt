package feature

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.PaginationMetaDto
import app.dto.VersionInfo
import app.network.ErrorResponse
import service.FeatureService

class FeatureRepository {

    /**
     * Returns the request outcome as a RequestState rather than throwing, with errors as
     * ErrorResponse.
     */
    fun getFeatures(
        os: String,
        page: Int,
        limit: Int
    ): RequestState<PaginationMetaDto<VersionInfo>, ErrorResponse> {
        return TimedRequestFlow {
            // A new FeatureService is built on every call, so no service state carries over
            // between page requests.
            FeatureService().fetchFeatures(os, page, limit)
        }.collect()
    }
}
