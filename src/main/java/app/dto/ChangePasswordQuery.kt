/*
 * Serializable password-change request whose confirmation defaults to the new password.
 */
package app.dto

import java.io.Serializable

data class ChangePasswordQuery(
    private var oldPassword: String,
    private var newPassword: String,
    private var newPassConfirmation: String = newPassword
) : Serializable
