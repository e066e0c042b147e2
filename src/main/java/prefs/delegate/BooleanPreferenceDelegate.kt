/*
 * Backs a nullable Boolean property of a PreferencesProvider with one SharedPreferences key, so
 * reading or assigning the property reads or writes the stored flag. Each assignment is its own
 * edit through the androidx edit extension, which applies rather than commits by default.
 */
package prefs.delegate

import androidx.core.content.edit
import preference.PreferenceKey
import prefs.PreferencesProvider
import kotlin.reflect.KProperty

class BooleanPreferenceDelegate(override val key: String) :
    PreferenceKey<Boolean> {

    override fun getValue(
        thisRef: PreferencesProvider,
        property: KProperty<*>
    ): Boolean? {

        // An absent key reads as null, so callers can tell "never set" from false.
        val contains = thisRef.preferences.contains(key)
        if (!contains) {
            return null
        }
        // The key exists here, so the false default is never returned for a missing entry.
        return thisRef.preferences.getBoolean(key, false)
    }

    override fun setValue(
        thisRef: PreferencesProvider,
        property: KProperty<*>,
        value: Boolean?
    ) {
        // Assigning null deletes the key instead of storing a value.
        if (value == null) {
            thisRef.preferences.edit {
                remove(key)
            }
        } else {
            thisRef.preferences.edit {
                putBoolean(key, value)
            }
        }
    }
}
