/*
 * Creates a preference key for the given key name and reflective Type, as a PreferenceKeyImpl
 * typed to T.
 */
package converter

import java.lang.reflect.Type
import preferencekey.PreferenceKeyImpl
import preference.PreferenceKeyProvider
import prefs.PreferencesProvider

fun <T> PreferencesProvider.createAdapter(key: String?, type: Type): PreferenceKeyProvider<T> {
    return PreferenceKeyImpl(key, type)
}
