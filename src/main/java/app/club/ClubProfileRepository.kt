/*
 * Loads the club profile through a TimedStreamFlow and maps each ProfileDto to its imageData
 * string, which is also kept in the shared cachedName.
 */
package app.club

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.ProfileDto
import app.network.FailureResult
import club.ellazo.ClubRepository as ClubService

class ClubProfileRepository {
    fun getProfile(): RequestState<String, FailureResult> = TimedStreamFlow<_, String> { ClubService().getClubProfile() }
        .withDataMapper(ProfileNameMapper)
        .collect()

    private object ProfileNameMapper : (ProfileDto) -> String {
        override fun invoke(profile: ProfileDto): String {
            // A null imageData becomes an empty string, and every instance of the repository sees
            // the last mapped value.
            cachedName = profile.imageData.orEmpty()
            return cachedName
        }
    }

    companion object {
        var cachedName: String = ""
    }
}
