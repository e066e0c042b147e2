/*
 * Backs a nullable String property with a key in the provider's SharedPreferences. getValue reads
 * the key given at construction, and setValue writes or removes it, so a missing key and null
 * stand for each other in both directions.
 */
package prefs.delegate

import androidx.core.content.edit
import preference.PreferenceKey
import prefs.PreferencesProvider
import kotlin.reflect.KProperty

class StringPreferenceDelegate(override val key: String) : PreferenceKey<String> {
    override fun getValue(
        thisRef: PreferencesProvider,
        property: KProperty<*>
    ): String? {

        // getString with a null default would also give null for a missing key. The check keeps
        // this delegate shaped like the others.
        return if (thisRef.preferences.contains(key)) {
            thisRef.preferences.getString(key, null)
        } else {
            null
        }
    }

    override fun setValue(thisRef: PreferencesProvider, property: KProperty<*>, value: String?) {
        // Null removes the key instead of storing anything.
        if (value == null) {
            thisRef.preferences.edit {
                remove(key)
            }
        } else {
            // An empty string is stored as it is and reads back as an empty string, not as null.
            thisRef.preferences.edit {
                putString(key, value)
            }
        }
    }
}
