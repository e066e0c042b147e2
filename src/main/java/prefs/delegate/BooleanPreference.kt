/*
 * Chooses the Boolean preference key when a property is bound: the given key, or else the property
 * name, so a property isDark with a null key uses "isDark".
 */
package prefs.delegate

import preference.PreferenceKeyProvider
import prefs.PreferencesProvider
import kotlin.reflect.KProperty

class BooleanPreference(private val key: String?) :
    PreferenceKeyProvider<Boolean> {

    override fun provideDelegate(
        thisRef: PreferencesProvider,
        property: KProperty<*>
    ) = BooleanPreferenceDelegate(
        key ?: property.name
    )
}
