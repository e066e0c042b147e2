/*
 * Extension functions on PreferencesProvider that wrap a key in the matching typed delegate for
 * Boolean, Int, Long, String or string-set values. The receiver is not passed to the delegates.
 * Each call only creates a new delegate for the given key.
 */
package prefs

import preference.PreferenceKeyProvider
import prefs.delegate.BooleanPreference
import prefs.delegate.IntPreference
import prefs.delegate.LongPreference
import prefs.delegate.StringPreference
import prefs.delegate.StringSetPreference

fun PreferencesProvider.booleanPreference(key: String): PreferenceKeyProvider<Boolean> = BooleanPreference(key)

fun PreferencesProvider.intPreference(key: String): PreferenceKeyProvider<Int> = IntPreference(key)

fun PreferencesProvider.longPreference(key: String): PreferenceKeyProvider<Long> = LongPreference(key)

fun PreferencesProvider.stringPreference(key: String): PreferenceKeyProvider<String> = StringPreference(key)

fun PreferencesProvider.stringSetPreference(key: String): PreferenceKeyProvider<Set<String>> = StringSetPreference(key)
