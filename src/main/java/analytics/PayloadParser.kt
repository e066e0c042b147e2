package analytics

import app.ui.AppNotificationHelper
import org.json.JSONObject

/** Reads a push's additional data: the app's own signed content, or null for another sender's push. */
object PayloadParser {
    fun parse(data: JSONObject): String? = data.optString("json").takeIf { AppNotificationHelper.verifySignedJson(data) != null }
}
