/*
 * Backs a nullable Int property with a key in the provider's SharedPreferences. getValue reads the
 * key given at construction, and setValue writes or removes it, so a missing key and null mean the
 * same thing in both directions.
 */
package prefs.delegate

import androidx.core.content.edit
import preference.PreferenceKey
import prefs.PreferencesProvider
import kotlin.reflect.KProperty

class IntPreferenceDelegate(override val key: String) : PreferenceKey<Int> {
    override fun getValue(
        thisRef: PreferencesProvider,
        property: KProperty<*>
    ): Int? {

        // An absent key reads as null, so the 0 default never stands in for "unset".
        val contains = thisRef.preferences.contains(key)
        if (!contains) {
            return null
        }
        return thisRef.preferences.getInt(key, 0)
    }

    override fun setValue(thisRef: PreferencesProvider, property: KProperty<*>, value: Int?) {
        // Null removes the key, so the next read returns null again.
        if (value == null) {
            thisRef.preferences.edit {
                remove(key)
            }
        } else {
            thisRef.preferences.edit {
                // edit applies the change to the in-memory preferences at once, so the next
                // getValue already sees it.
                putInt(key, value)
            }
        }
    }
}
