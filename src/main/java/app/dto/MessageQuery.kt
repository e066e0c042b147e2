/*
 * Wraps a list of Long ids as a serializable query value.
 */
package app.dto

import java.io.Serializable

class MessageQuery(
        private val ids: List<Long>
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageQuery) return false

        // List equality is element-wise and order-sensitive: [1, 2] and [2, 1] differ.
        if (ids != other.ids) return false

        return true
    }

    override fun hashCode(): Int {
        return ids.hashCode()
    }

    override fun toString(): String {
        return "MessageQuery(ids=$ids)"
    }
}
