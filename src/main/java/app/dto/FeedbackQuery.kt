/*
 * Holds one feedback submission with device details; media is the only field that may be null.
 */
package app.dto

data class FeedbackQuery(
    val title: String,
    val description: String,
    val category: String,
    val customer_id: String,
    val device: String,
    val os_version: String,
    val beta_version: String,
    val time: String,
    val media: String?
) : java.io.Serializable
