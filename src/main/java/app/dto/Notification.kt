/*
 * Carries a notification's text, flags, dates, id and numeric type, all fixed at construction with
 * defaults for every argument, and maps the type to a localized label.
 */
package app.dto

import android.content.res.Resources
import com.cylaren.asatrader.R
import java.io.Serializable

class Notification : Serializable {
    val title: String
    val body: String
    val instanceView: Boolean
    val mustSeen: Boolean
    val expirationDate: String
    val entryDate: String
    val notificationId: Long
    val notificationType: Int

    constructor(
        title: String = "",
        body: String = "",
        instanceView: Boolean = false,
        mustSeen: Boolean = false,
        expirationDate: String = "",
        entryDate: String = "",
        notificationId: Long = 0,
        notificationType: Int = 1
    ) {
        this.title = title
        this.body = body
        this.instanceView = instanceView
        this.mustSeen = mustSeen
        this.entryDate = entryDate
        this.expirationDate = expirationDate
        this.notificationId = notificationId
        this.notificationType = notificationType
    }

    fun getTypeMessage(resources: Resources): String {
        // Types 1 to 3 map to indexes 0 to 2 of the string array resource, so type 2 reads index
        // 1. Any other type, including 0, returns an empty string without reading the array.
        return if (notificationType in 1..3) {
            resources.getStringArray(R.array.instance_message_type)[notificationType - 1]
        } else {
            ""
        }
    }
}
