/*
 * Holds the mobile, caller and optional device details, with os defaulting to "android".
 */
package co.dalvevel.ekyc.network.model

data class StartProcessRequest(
    val mobile: String,
    val nationalCode: String?,
    val deviceId: String?,
    val osVersion: String?,
    val appVersion: String?,
    val caller: String,
    val os: String = "android"
)
