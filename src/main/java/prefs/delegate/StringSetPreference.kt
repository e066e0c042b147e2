/*
 * Binds a Set<String> delegate whose key is the constructor key, or the property name if that key
 * is null.
 */
package prefs.delegate

import preference.PreferenceKeyProvider
import prefs.PreferencesProvider
import kotlin.reflect.KProperty

class StringSetPreference(private val key: String?) : PreferenceKeyProvider<Set<String>> {

    override fun provideDelegate(
        thisRef: PreferencesProvider,
        property: KProperty<*>
    ) = StringSetPreferenceDelegate(
        key ?: property.name
    )
}
