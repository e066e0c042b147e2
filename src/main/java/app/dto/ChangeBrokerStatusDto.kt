/*
 * Holds a status-change response, where only result and securityId are readable from outside.
 */
package app.dto

import java.io.Serializable

data class ChangeBrokerStatusDto(
	private var serviceResponse: Int,
	var result: Boolean,
	private var message: String,
	var securityId: Int
): Serializable
