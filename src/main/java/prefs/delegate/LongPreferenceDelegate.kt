/*
 * Backs a nullable Long property with a key in the provider's SharedPreferences. getValue reads
 * the key given at construction, and setValue writes or removes it, so a missing key and null
 * stand for each other both ways.
 */
package prefs.delegate

import androidx.core.content.edit
import preference.PreferenceKey
import prefs.PreferencesProvider
import kotlin.reflect.KProperty

class LongPreferenceDelegate(override val key: String) : PreferenceKey<Long> {
    override fun getValue(
        thisRef: PreferencesProvider,
        property: KProperty<*>
    ): Long? {

        // An absent key reads as null, so 0L is never returned for a key that was never written.
        val contains = thisRef.preferences.contains(key)
        if (!contains) {
            return null
        }
        return thisRef.preferences.getLong(key, 0L)
    }

    override fun setValue(thisRef: PreferencesProvider, property: KProperty<*>, value: Long?) {
        // Null removes the key, so the next read returns null again.
        if (value == null) {
            thisRef.preferences.edit {
                remove(key)
            }
        } else {
            thisRef.preferences.edit {
                // edit applies the change to the in-memory preferences at once, so the next
                // getValue already sees it.
                putLong(key, value)
            }
        }
    }
}
