/*
 * Wraps a stored-value delegate so that a read gives a default instead of null. provideDelegate
 * runs when the property is declared and builds the inner PreferenceKey. getValue and setValue
 * then forward to that key, and only a read swaps null for the default.
 */
package defaults

import kotlin.reflect.KProperty
import preference.PreferenceKey
import preference.PreferenceKeyProvider
import prefs.PreferencesProvider

/**
 * The value reads as default while its key is unset; writing null removes the key again.
 */
fun <T : Any> PreferenceKeyProvider<T>.withDefault(default: T) = DefaultPreference(this, default)

class DefaultPreference<T : Any>(private val provider: PreferenceKeyProvider<T>, private val default: T) {
    // Assigned in provideDelegate, which Kotlin calls before any get or set of the property.
    private lateinit var delegate: PreferenceKey<T>

    operator fun provideDelegate(thisRef: PreferencesProvider, property: KProperty<*>): DefaultPreference<T> {
        delegate = provider.provideDelegate(thisRef, property)
        return this
    }

    operator fun getValue(thisRef: PreferencesProvider, property: KProperty<*>): T =
        delegate.getValue(thisRef, property) ?: default

    operator fun setValue(thisRef: PreferencesProvider, property: KProperty<*>, value: T?) =
        delegate.setValue(thisRef, property, value)
}
