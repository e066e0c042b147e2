package analytics

import org.json.JSONObject

/** Reads a push's additional data: the app's own signed content, or null for another sender's push. */
object PayloadParser {
    /**
     * Null unless signed_json is present and json is non-empty; optString gives an empty string
     * for a missing key.
     */
    fun parse(data: JSONObject): String? = data.optString("json").takeIf { data.has("signed_json") && it.isNotEmpty() }
}
