/*
 * Bundles the fields of a forgotten-password change into a serializable record with private
 * fields.
 */
package app.dto

import java.io.Serializable

data class ChangeForgottenPasswordQuery
/**
 * Java callers may omit the confirmation, and it then takes the value of newPass.
 */
@JvmOverloads
constructor(
	private var nationalCode: String,
	private var authenticationCode: String,
	private var newPass: String,
	private var captcha: String,
	private var captchaId: String,
	private var newPassConfirmation: String = newPass
) : Serializable
