/*
 * Record of the OS version, app version and player id, and it is not Serializable.
 */
package app.order3

data class StoredDeviceInfo(val osVersion: String,
                            val appVersion: String,
                            val playerId: String)
