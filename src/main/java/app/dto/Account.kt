/*
 * Holds an account's id and title as a serializable value; equality, hash and text form all derive
 * from both fields.
 */
package app.dto

import java.io.Serializable

class Account(val id: Int = 0, val accountTitle: String = "") : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Account) return false

        if (id != other.id) return false
        if (accountTitle != other.accountTitle) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        // Multiplying by 31 before adding the title's hash keeps equal accounts on equal hashes.
        result = 31 * result + accountTitle.hashCode()
        return result
    }

    override fun toString(): String {
        return "Account(id=$id, accountTitle=$accountTitle)"
    }


}
