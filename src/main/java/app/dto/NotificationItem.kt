/*
 * Serializable notification record whose body, title and expansion flags can change after
 * construction; without overrides, equality is by identity.
 */
package app.dto

import java.io.Serializable

class NotificationItem(
    val id:Long=0,
    var body:String="",
    var title:String="",
    val entryDate:String="",
    val notificationType:Int=0,
    val notificationId:Long=0,
    var isExpanded: Boolean=false,
    private val isSeen: Boolean=false,
    var isExpandable: Boolean=true
):Serializable
