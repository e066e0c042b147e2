/*
 * Fetches the club info by running a fresh ClubService call inside a TimedRequestFlow and
 * returning the state that collect() gives.
 */
package app.club

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.CustomerClubInfo
import app.network.FailureResult
import club.ellazo.ClubRepository as ClubService

class ClubInfoRepository {
    fun getInfo(): RequestState<CustomerClubInfo, FailureResult> = TimedRequestFlow { ClubService().getClubInfo() }.collect()
}
