/*
 * Reads and writes one private SharedPreferences file, main.pdb, through ActivityProvider's
 * context, which must be non-null. Missing keys read as "", false or 0; hasKey separates them from
 * stored values, and putString applies asynchronously.
 */
package app.media

import android.content.Context
import android.content.SharedPreferences

object PrefsHelper {
    fun getString(name: String): String = getDefaultPrefs().getString(name, "")!!

    fun getStringOrDefault(name: String, default: String) = getDefaultPrefs().getString(name, default)!!

    fun getBoolean(name: String) = getDefaultPrefs().getBoolean(name, false)

    fun getInt(name: String) = getDefaultPrefs().getInt(name, 0)

    fun putString(name: String, value: String) = getDefaultPrefs().edit().putString(name, value).apply()

    fun hasKey(key: String) = getDefaultPrefs().contains(key)

    fun getDefaultPrefs() = getPrefs("main.pdb")

    fun getPrefs(name: String): SharedPreferences =
            ActivityProvider.context!!.getSharedPreferences(name, Context.MODE_PRIVATE)
}
