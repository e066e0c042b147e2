/*
 * Stores one object under a preference key as a Gson JSON string, decoded with the given Type.
 * Each declared property gets its own PreferenceKey, whose key is fixed when the property is
 * declared.
 */
package preferencekey

import androidx.core.content.edit
import com.google.gson.Gson
import java.lang.reflect.Type
import kotlin.reflect.KProperty
import preference.PreferenceKey
import preference.PreferenceKeyProvider
import prefs.PreferencesProvider

/** A preference that holds one object as JSON (what converter.createAdapter gives); a null key takes the property's name. */
class PreferenceKeyImpl<T>(private val key: String?, private val type: Type) : PreferenceKeyProvider<T> {
    override fun provideDelegate(thisRef: PreferencesProvider, property: KProperty<*>) = object : PreferenceKey<T> {
        // Falls back to the property's name: with a null key, a property named token is stored
        // under "token".
        override val key = this@PreferenceKeyImpl.key ?: property.name

        override fun getValue(thisRef: PreferencesProvider, property: KProperty<*>): T? =
            thisRef.preferences.getString(key, null)?.let { Gson().fromJson<T>(it, type) }

        // Writing null removes the entry, so the next read gives null again.
        override fun setValue(thisRef: PreferencesProvider, property: KProperty<*>, value: T?) =
            thisRef.preferences.edit { if (value == null) remove(key) else putString(key, Gson().toJson(value)) }
    }
}
