package app.data.repository

import app.context.AppContextHolder
import prefs.PreferencesHolder
import prefs.PreferencesProvider

/**
 * A preferences file of its own (the app's default one when name is null), opened with the
 * application context that Trader sets up.
 */
open class PreferencesStore(name: String? = null) : PreferencesHolder(AppContextHolder.context!!, name)

/** Removes every stored value, so each property reads its default again. */
fun PreferencesProvider.clearAll() = preferences.edit().clear().apply()
