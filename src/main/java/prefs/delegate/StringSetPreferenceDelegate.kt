/*
 * Backs a nullable set of strings with a key in the provider's SharedPreferences. getValue reads
 * the key given at construction, and setValue writes or removes it, so a missing key and null
 * stand for each other both ways.
 */
package prefs.delegate

import androidx.core.content.edit
import preference.PreferenceKey
import prefs.PreferencesProvider
import kotlin.reflect.KProperty

class StringSetPreferenceDelegate(override val key: String) : PreferenceKey<Set<String>> {
    override fun getValue(
        thisRef: PreferencesProvider,
        property: KProperty<*>
    ): Set<String>? {

        // An absent key reads as null, so an empty set only comes back when an empty set was
        // stored.
        val contains = thisRef.preferences.contains(key)
        if (!contains) {
            return null
        }

        // The setOf() default is only a fallback: while the key is present, the stored set comes
        // back.
        return thisRef.preferences.getStringSet(key, setOf())
    }

    override fun setValue(
        thisRef: PreferencesProvider,
        property: KProperty<*>,
        value: Set<String>?
    ) {
        // Null removes the key. Any set, including an empty one, is stored as given.
        if (value == null) {
            thisRef.preferences.edit {
                remove(key)
            }
        } else {
            thisRef.preferences.edit {
                putStringSet(key, value)
            }
        }
    }
}
