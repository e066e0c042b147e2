/*
 * Posts this device's registration and reads the identifiers for it. register builds an authorized
 * Retrofit service for Api on every call and runs the POST through TimedRequestFlow, whose collect
 * gives the request state. The companion reads the Android id and the serial number.
 */
package device

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.media.ActivityProvider
import app.network.ApiServiceFactory
import app.network.FailureResult
import model.DeviceRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** Registers the device a user signed in on. */
class DeviceRepository {
    interface Api {
        @POST("users/registerDevice")
        suspend fun register(@Body device: DeviceRequest): Response<Unit>
    }

    fun register(device: DeviceRequest): RequestState<Unit, FailureResult> =
        TimedRequestFlow { ApiServiceFactory.createAuthorizedService(Api::class.java).register(device) }.collect()

    companion object {
        /** The Android id of this device, or null without a context. */
        @SuppressLint("HardwareIds")
        fun getDeviceId(): String? = ActivityProvider.context?.let {
            // The content resolver comes from the context, so with no context the id is null.
            // HardwareIds only silences lint.
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
        }

        // Build.SERIAL is deprecated; a null from it becomes an empty string.
        @Suppress("DEPRECATION")
        fun getSerialNumber(): String = Build.SERIAL ?: ""
    }
}
