package app.dto

/**
 * Typical Message DTO.
 *
 * DTO for Typical messages.
 *
 * @property id                     used for dto identification.
 * @property isActive               is the dto active or not.
 * @property message                the message which is set as typical message.
 */
data class VelbeVexDto(
    val id: Int = 0,
    var isActive: Boolean = false,
    var message: String = "",
) : SerializableMarker()
