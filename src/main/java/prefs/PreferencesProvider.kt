/*
 * Exposes the SharedPreferences that the typed preference extensions are declared on.
 */
package prefs

import android.content.SharedPreferences

interface PreferencesProvider {

    val preferences: SharedPreferences
}
