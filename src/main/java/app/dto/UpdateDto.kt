/*
 * Carries update metadata; Gson maps the download_url and api_base_url keys, and the computed
 * flags below derive only from code and state.
 */
package app.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UpdateDto(
    var code: Int = 0,
    var state: Int = -1,
    var name: String = "",
    @SerializedName("download_url")
    var downloadUrl: String = "",
    @SerializedName("api_base_url")
    var apiBaseUrl: String = "",
    var changelog: List<String> = listOf(),
    var isForced: Boolean = false,
    var serverSetting: String = "",
) : Serializable {
    // Codes up to 3670073 and negative states are treated as incompatible.
    val isCompatible get() = (code > 3670073) && (state >= 0)

    /**
     * Only state 1 is published; the default state -1 fails both checks.
     */
    val isPublished get() = (state == 1)
}
