package app.update

import android.os.Build
import app.data.repository.CustomRepositoryFlow
import app.data.repository.RequestState
import app.dto.UpdateDto
import app.network.ApiConfig.apiV1Url
import app.network.getErrorBodyField
import app.network.ApiConfig.staticUrl
import app.network.ApiConfig.updateUrls
import updates.UpdateApi

/**
 * Repository for fetching update information from various API endpoints.
 */
class UpdateRepository {
    /**
     * Fetches update information based on the provided index.
     * This function cycles through different update API endpoints.
     *
     * @param index Determines which API endpoint to use.
     * @return RequestState containing the update info or an error message.
     */
    fun getUpdateInfo(index: Int): RequestState<UpdateDto, String> {
        // 60000L is passed to CustomRepositoryFlow; server errors are reduced to a single
        // error-body field.
        return CustomRepositoryFlow<UpdateDto, UpdateDto, String>(60000L) {
            // The modulo lets callers keep incrementing the index to cycle endpoints; with three
            // URLs, index 4 picks the second. An empty list would divide by zero.
            val currentUrl = updateUrls[index % updateUrls.size]
            when {
                // The apiV1 endpoint takes the OS release, the build's version code and whether
                // this build is a release build.
                currentUrl.contains(apiV1Url) -> UpdateApi().checkForUpdate(
                    Build.VERSION.RELEASE,
                    3670073, // version code of this build
                    "beta".equals(
                        "release", // build type of this build
                        ignoreCase = true,
                    )
                )
                // The static endpoint only serves a list, with no build details sent.
                currentUrl.contains(staticUrl) -> UpdateApi().fetchUpdateList()
                else -> UpdateApi().fetchUpdateInfo()
            }
        }.withErrorMapper { it.getErrorBodyField() }.collect()
    }
}
