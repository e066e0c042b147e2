package prefs

import prefs.Preference
import preferences.BooleanPreference
import preferences.IntPreference
import preferences.LongPreference
import preferences.StringPreference
import preferences.StringSetPreference

/**
 * Each helper only passes the key on; the receiver is not passed, so the SharedPreferences behind
 * it is not chosen here.
 */
fun PreferencesProvider.booleanPreference(key: String): Preference<Boolean> = BooleanPreference(key)

fun PreferencesProvider.intPreference(key: String): Preference<Int> = IntPreference(key)

fun PreferencesProvider.longPreference(key: String): Preference<Long> = LongPreference(key)

fun PreferencesProvider.stringPreference(key: String): Preference<String> = StringPreference(key)

fun PreferencesProvider.stringSetPreference(key: String): Preference<Set<String>> = StringSetPreference(key)
