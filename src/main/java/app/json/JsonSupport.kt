/*
 * Builds Gson instances and turns org.json objects, arrays and strings into typed objects. Every
 * conversion goes through fromJsonObject, which writes the JSONObject back to text and parses it
 * with a new Gson that uses the current naming policy.
 */
package app.json

import app.media.JsonUtils
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONArray
import org.json.JSONObject

abstract class JsonSupport {
    companion object {
        private var policy = FieldNamingPolicy.IDENTITY

        fun createGson(policy: FieldNamingPolicy? = getPolicy()): Gson {
            val builder = GsonBuilder()
            // With a null policy, the builder keeps Gson's default field naming.
            policy?.let { builder.setFieldNamingPolicy(it) }
            return builder.create()
        }

        fun <T : Any> parseList(array: JSONArray, cls: Class<T>): ArrayList<T> = try {
            ArrayList<T>().also { list ->
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    list.add(fromJsonObject(item, cls))
                }
            }
        } catch (e: Exception) {
            // A failure on any element, such as a non-object entry, drops the items already parsed
            // and yields an empty list.
            ArrayList()
        }

        fun <T : Any> fromJson(json: String, cls: Class<T>): T = fromJsonObject(JsonUtils.parseObject(json), cls)

        fun <T : Any> fromJsonObject(json: JSONObject, cls: Class<T>): T = createGson().fromJson(json.toString(), cls)

        fun getPolicy(): FieldNamingPolicy = JsonSupport.policy
    }
}
