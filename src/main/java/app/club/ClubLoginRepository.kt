/*
 * Logs in to the club by sending the amount as a CashPriceQuery through a fresh ClubService inside
 * a TimedRequestFlow, and returns the collected state.
 */
package app.club

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.CashPriceQuery
import app.dto.ClubLoginDto
import app.network.FailureResult
import club.ellazo.ClubRepository as ClubService

class ClubLoginRepository {
    fun login(amount: Long): RequestState<ClubLoginDto, FailureResult> = TimedRequestFlow {
        ClubService().login(CashPriceQuery(amount))
    }.collect()
}
