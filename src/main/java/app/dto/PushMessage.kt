/*
 * Wraps a push payload as a type string and a raw data string, compared by value. Callers classify
 * it through exact, case-sensitive type checks and read its body by parsing the data into a
 * JSONObject.
 */
package app.dto

import app.media.JsonUtils
import org.json.JSONObject

class PushMessage(private val type: String, private val data: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushMessage) return false

        if (type != other.type) return false
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + data.hashCode()
        return result
    }


    override fun toString(): String {
        return "PushMessage(type=$type, data=$data)"
    }

    /**
     * Parses the stored text anew on every call, so callers wanting several fields should keep the
     * returned object.
     */
    fun parseJson(): JSONObject {
        return JsonUtils.parseObject(data)
    }

    fun isIpo(): Boolean {
        return type == "ipo"
    }


    /**
     * Matches are exact, so types stay distinct: a message of type ipo_new returns false from
     * isIpo, and popup_message_new likewise fails isPopupMessage.
     */
    fun isIpoNew(): Boolean {
        return type == "ipo_new"
    }



    fun isPopupMessageNew(): Boolean {
        return type == "popup_message_new"
    }

    fun isOpenBrowser(): Boolean {
        return type == "open_browser"
    }


    fun isOpenWebView(): Boolean {
        return type == "open_web_view"
    }

    fun isPopupMessage(): Boolean {
        return type == "popup_message"
    }


}
