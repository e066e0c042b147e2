/*
 * Serializable poll question, identified by its id and content.
 */
package app.dto

import java.io.Serializable

data class PollQuestion(
    var id: String = "",
    var content: String = ""
) : Serializable {

    /**
     * Equal only when both id and content match, the same properties the generated `hashCode`
     * uses.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is PollQuestion) (other.id == id && other.content == content)
        else false
    }
}
