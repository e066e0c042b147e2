/*
 * Supplies SharedPreferences to subclasses. A null name picks the app's default preferences, and
 * any other name opens a private named preferences file.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

abstract class PreferencesHolder(context: Context, name: String?) : PreferencesProvider {

    override val preferences: SharedPreferences = if (name == null) PreferenceManager.getDefaultSharedPreferences(context) else context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
