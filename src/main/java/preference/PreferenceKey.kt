package preference

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import prefs.PreferencesProvider

/**
 * Makes the delegate of one stored value when a property is declared with it.
 */
interface PreferenceKeyProvider<T> {
    /**
     * Called once for each delegated property, so the key can fall back on the property's name.
     */
    operator fun provideDelegate(thisRef: PreferencesProvider, property: KProperty<*>): PreferenceKey<T>
}

/**
 * The delegate of one stored value under key: reads null while the key is unset, and writing null
 * removes the key.
 */
interface PreferenceKey<T> : ReadWriteProperty<PreferencesProvider, T?> {
    /**
     * The name the value is stored under in the provider's preferences.
     */
    val key: String
}
