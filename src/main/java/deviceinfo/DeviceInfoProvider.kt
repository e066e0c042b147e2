package deviceinfo

import android.content.Context
import android.os.Build

/** Gives the name to show for this device: the maker followed by the model (no lookup table). */
object DeviceInfoProvider {
    /**
     * The callback runs at once on the calling thread; context is not used.
     */
    fun request(context: Context, callback: (DeviceInfo) -> Unit) = callback(DeviceInfo(Build.MANUFACTURER.orEmpty()))

    class DeviceInfo(private val manufacturer: String) {
        fun resolveName(model: String) =
            if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model".trim()
    }
}
