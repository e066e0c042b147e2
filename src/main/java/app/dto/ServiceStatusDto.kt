/*
 * isSuccessful holds only for status 1; the default -1 counts as failed.
 */
package app.dto

import java.io.Serializable

data class ServiceStatusDto(val status: Int = -1, val text: String = "") : Serializable {
    val isSuccessful get() = status == 1
}
