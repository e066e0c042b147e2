package app.dto

import java.io.Serializable

/**
 * A class which contains part of information from customer state.
 *
 * @property stateTitle Title of customer state.
 * @property state Id of customer state.
 */
class CustomerState : Serializable {
    /**
     * State title of customer state.
     */
    private lateinit var stateTitle: String
    /**
     * State id of customer state.
     */
    var state: Int = 0
        /**
         * Settable only from inside, normally by a deserializer.
         */
        private set

    /**
     * stateTitle is lateinit, so comparing or hashing an unfilled instance throws.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomerState) return false

        if (state != other.state) return false
        if (stateTitle != other.stateTitle) return false

        return true
    }

    override fun hashCode(): Int {
        // Seeds with state, then mixes the title, matching the fields equals uses.
        var result = state
        result = 31 * result + stateTitle.hashCode()
        return result
    }

    override fun toString(): String {
        // Label reads CustomerStateDto, not the class name.
        return "CustomerStateDto(state=$state, stateTitle=$stateTitle)"
    }

}
