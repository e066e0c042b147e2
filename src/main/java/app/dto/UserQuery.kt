/*
 * Login request with an encrypted user name and password, optional captcha and captcha id, and a
 * client key. Equality, hashing and text are written out by hand over all five fields.
 */
package app.dto

import java.io.Serializable

class UserQuery(
    private var encryptedUserName: String,
    private val encryptedPassword: String,
    private val captcha: String? = "",
    private val captchaId: String? = "",
    private val clientKey: String = "YOUR_CLIENT_KEY"
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserQuery) return false

        if (encryptedUserName != other.encryptedUserName) return false
        if (encryptedPassword != other.encryptedPassword) return false
        if (captcha != other.captcha) return false
        if (captchaId != other.captchaId) return false
        if (clientKey != other.clientKey) return false

        return true
    }

    override fun hashCode(): Int {
        var result = encryptedUserName.hashCode()
        result = 31 * result + encryptedPassword.hashCode()
        // A null captcha adds 0, and so does the default empty string, whose hash is 0; equals
        // still treats null and empty as different.
        result = 31 * result + (captcha?.hashCode() ?: 0)
        result = 31 * result + (captchaId?.hashCode() ?: 0)
        result = 31 * result + clientKey.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserQuery(encryptedUserName=$encryptedUserName, encryptedPassword=$encryptedPassword, captcha=$captcha, captchaId=$captchaId, clientKey=$clientKey)"
    }
}
