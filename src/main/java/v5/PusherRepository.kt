/*
 * Registers pusher subscriptions for instruments, market depth and user data. Each method wraps
 * one PusherService call in a TimedRequestFlow and returns the RequestState that collect() yields,
 * either a RequestResponseDto or a FailureResult.
 */
package v5

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.pusher.PusherService
import app.network.FailureResult
import app.dto.PusherMarketDepthQuery
import app.dto.PusherQuery
import app.dto.PusherTypeQuery
import app.dto.RequestResponseDto

class PusherRepository {

    fun registerInstrumentsPusher(
        type: String,
        pusherTypeQuery: PusherTypeQuery
    ): RequestState<RequestResponseDto, FailureResult> = TimedRequestFlow {
        // A new PusherService is built on every call, and this class keeps no fields, so calls
        // share no state here.
        PusherService().sendPusher(type, pusherTypeQuery)
    }.collect()

    fun registerMarketDepthPusher(
        pusherMarketDepthQuery: PusherMarketDepthQuery
    ): RequestState<RequestResponseDto, FailureResult> = TimedRequestFlow {
        PusherService().sendMarketDepth(pusherMarketDepthQuery)
    }.collect()

    fun registerUserPusher(
        pusherQuery: PusherQuery
    ): RequestState<RequestResponseDto, FailureResult> = TimedRequestFlow {
        PusherService().sendOtherData(pusherQuery)
    }.collect()

}
