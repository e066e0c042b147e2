/*
 * Sends a cash request for the given amount as a CashPriceQuery through a fresh ClubService inside
 * a TimedRequestFlow, and returns a Unit-typed state.
 */
package app.club

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.CashPriceQuery
import app.network.FailureResult
import club.ellazo.ClubRepository as ClubService

class ClubRequestRepository {
    fun requestCash(amount: Long): RequestState<Unit, FailureResult> = TimedRequestFlow {
        ClubService().requestCash(CashPriceQuery(amount))
    }.collect()
}
