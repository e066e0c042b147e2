/*
 * Holds one login record (browser, IP address, OS and login date as text, plus an id) as a
 * Java-serializable value whose equality, hash and text form cover all five fields.
 */
package app.dto

import java.io.Serializable

class AuthenticationHistoryDto(
        private var id : Long = 0 ,
        var browser : String = "" ,
        var ip: String = "" ,
        var loginDate : String = "" ,
        var os : String = ""
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthenticationHistoryDto) return false

        if (id != other.id) return false
        if (browser != other.browser) return false
        if (ip != other.ip) return false
        if (loginDate != other.loginDate) return false
        if (os != other.os) return false

        return true
    }

    /**
     * Combines id, then the four strings, with the multiply-by-31 pattern in the same order equals
     * compares them, so equal records hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + browser.hashCode()
        result = 31 * result + ip.hashCode()
        result = 31 * result + loginDate.hashCode()
        result = 31 * result + os.hashCode()
        return result
    }

    override fun toString(): String {
        return "AuthenticationHistoryDto(id=$id, browser=$browser, ip=$ip, loginDate=$loginDate, os=$os)"
    }
}
