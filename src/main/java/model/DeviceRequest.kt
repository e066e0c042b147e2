package model

/** The device registered for a user after sign-in: its id, serial number and model name. */
data class DeviceRequest(val deviceId: String, val serialNumber: String, val model: String)
