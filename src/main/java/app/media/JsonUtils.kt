/*
 * Parses JSON text into org.json objects and arrays, and returns a new empty object or array
 * whenever construction throws, such as for null or malformed text, so callers get no exception
 * from parsing.
 */
package app.media

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils
{
    fun parseObject(jsonString: String?): JSONObject
    {
        return try
        {
            JSONObject(jsonString)
        }
        catch (e : Exception)
        {
            createEmptyObject()
        }
    }

    fun parseArray(jsonString: String?): JSONArray
    {
        return try
        {
            JSONArray(jsonString)
        }
        catch (e : Exception)
        {
            createEmptyArray()
        }
    }

    fun createEmptyObject(): JSONObject
    {
        return JSONObject()
    }

    fun createEmptyArray(): JSONArray
    {
        return JSONArray()
    }
}
