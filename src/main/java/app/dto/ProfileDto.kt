/*
 * Holds optional profile image data as text in a serializable value compared by that one field;
 * two instances with null data are equal and hash to 0.
 */
package app.dto

import java.io.Serializable

class ProfileDto : Serializable {

    var imageData: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileDto) return false

        if (imageData != other.imageData) return false

        return true
    }

    override fun hashCode(): Int {
        return imageData?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "ProfileDto(imageData=$imageData)"
    }
}
