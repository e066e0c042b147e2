/*
 * Serializable support ticket request made of subject, error place and description, all non-null
 * strings.
 */
package app.dto

import java.io.Serializable

data class TicketQuery(
    val subject: String,
    val errorPlace: String,
    val description: String
) : Serializable
