/*
 * Sends analytics events to Firebase Analytics, turning each caller's input into a Bundle: a plain
 * name, one key and value, a JSONObject, request details or an order. Every event path ends in
 * logEvent(String, Bundle), which fetches the FirebaseAnalytics instance from
 * ActivityProvider.context on each call. The JSON path first filters by the stored log level, and
 * the push and request helpers swallow any exception.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import app.dto.StockInfo
import app.media.ActivityProvider
import app.network.ApiConfig
import app.network.RequestInfo
import app.order3.OrderRequest
import com.google.firebase.analytics.FirebaseAnalytics
import app.settings2.SettingsStore
import org.json.JSONObject

object AnalyticsLogger {

    fun logSimple(event: String) {
        logWithParam(event, "", "")
    }

    fun logWithParam(event:String , key :String , value :Any) {
        logEvent(event, bundleOf(key to value))
    }

    fun logEvent(event: String, bundle: Bundle) {
        val allParams = bundle.keySet().map { "$it: ${bundle[it]}" }.joinToString(", ")
        val eventMessage = "event named $event sent with parameters $allParams"
        // The !! throws when ActivityProvider.context is null, so that context must be set before
        // an event is logged.
        val context = ActivityProvider.context!!
        val analytics = FirebaseAnalytics.getInstance(context)
        analytics.logEvent(event, bundle)
    }

    /** Ties the events that follow to the signed-in user. */
    fun identify(context: Context, userId: String) = FirebaseAnalytics.getInstance(context).setUserId(userId)

    /** An event with JSON parameters, sent when its [level] is within the stored event log level. */
    fun logEvent(event: String, params: JSONObject, level: Int) {
        // With eventLogLevel 2, events of level 0, 1 or 2 are sent and level 3 returns here.
        if (level > SettingsStore.eventLogLevel) return
        logEvent(event, bundleOf(*params.keys().asSequence().map { it to params.get(it) }.toList().toTypedArray()))
    }

    fun logPushState(oldState: String, newState: String) {
        // Any exception from logEvent, such as the one from a null context, is dropped and never
        // reaches the caller.
        try {
            logEvent("push", bundleOf("oldState" to oldState, "newState" to newState))
        } catch (e: Exception) {

        }
    }


    // log each request
    fun logRequest(from: String, requestInfo: RequestInfo) {
        try {
            var path = requestInfo.url
            // strip the api base url prefix and the query string
            val apiV2 = ApiConfig.apiV2Url
            // Only URLs under apiV2Url are shortened, so apiV2Url + "orders?id=5" becomes
            // "orders". Any other URL is logged whole, query string included.
            if (path.startsWith(apiV2)) {
                if (path.indexOf("?") > 0) {
                    val questionMarkIndex = path.indexOf("?")
                    path = path.substring(apiV2.length, questionMarkIndex)
                } else {
                    path = path.substring(apiV2.length)
                }
            }

            val tag = "$path ($from)"
            logEvent("request", bundleOf("url" to path, "from" to from, "type" to tag, "method" to requestInfo.method, "status" to requestInfo.code))

        } catch (e: Exception) {

        }
    }

    fun logOrder(event: String, orderRequest: OrderRequest, instrument: StockInfo) {
        val type = if (orderRequest.isBuy()) "buy" else "sell"
        var accountChanged:Int? = orderRequest.accountId
        if(accountChanged != 0){
            // an account id of 0 is reported as is, any other id is reported as 1
            accountChanged = null
        }
        logEvent(event, bundleOf( "isin" to instrument.isin , "type" to type ,"validity" to  orderRequest.validityType, "account_changed" to  (accountChanged ?: 1) ))
    }
}
