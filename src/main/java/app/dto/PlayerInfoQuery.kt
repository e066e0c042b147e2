/*
 * Bundles player and device details: only playerId, fcmToken and clientModel lack defaults, the
 * latter two may be null, and osVersion defaults to the device's Android release, read each time
 * an instance is built.
 */
package app.dto

data class PlayerInfoQuery(
    val playerId: String,
    val fcmToken : String?,
    val clientModel : String?,
    val applicationName : String = "SampleApp",
    val platform : String = "mobile",
    val os : String = "android",
    val osVersion : String = android.os.Build.VERSION.RELEASE.toString(),
    val appVersion : String = "3.67.0.73",
    val appVersionCode : String = "3670073",
    val publishedStore : String = "cafebazaar"

) : java.io.Serializable
