/*
 * Carries an agreement id and its agree flag as serializable, read-only data.
 */
package app.dto

import java.io.Serializable

data class AgreementSignFormQuery(private val id: String, private val isAgree: Boolean): Serializable
