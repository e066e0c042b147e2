/*
 * Forwards each call unchanged to an authorized PusherApi client and returns the Retrofit Response
 * as is.
 */
package app.pusher

import app.dto.PusherMarketDepthQuery
import app.dto.PusherQuery
import app.dto.PusherTypeQuery
import app.network.ApiServiceFactory

class PusherService {
    /**
     * Built when the service is constructed, so each new PusherService makes its own client.
     */
    private val api: PusherApi = ApiServiceFactory.createAuthorizedService(PusherApi::class.java)
    suspend fun sendOtherData(pusherQuery: PusherQuery) = api.registerOtherData(pusherQuery)
    suspend fun sendMarketDepth(pusherQuery: PusherMarketDepthQuery) = api.registerMarketDepth(pusherQuery)
    suspend fun sendPusher(type:String,pusherQuery: PusherTypeQuery) = api.postPusher(type,pusherQuery)
}
