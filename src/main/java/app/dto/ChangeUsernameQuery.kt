/*
 * Bundles old and new usernames, password and captcha answer with its id.
 */
package app.dto

import java.io.Serializable

data class ChangeUsernameQuery(
    var oldUsername: String,
    var newUsername: String,
    var password: String,
    val captcha: String,
    val captchaId: String,
) : Serializable
