package converter

import prefs.PreferencesProvider
import com.google.gson.Gson as ItemSerializer
import xk.c0_2

/**
 * A single instance shared by every provider that has no serializer of its own.
 */
val defaultFactory: ItemSerializer = ItemSerializer()

// Providers without their own serializer fall back to the shared default one
val factories: MutableMap<PreferencesProvider, ItemSerializer> = c0_2.b(mutableMapOf()) { defaultFactory }
