package app.dto

/** The customer-club login reply: the address of the club's page to open. */
data class ClubLoginDto(val url: String = "")
