/*
 * Wraps contract type codes, which Gson serializes under the key contractTypeCodes.
 */
package app.dto

import com.google.gson.annotations.SerializedName

data class SendOtpRequest(
	@SerializedName("contractTypeCodes")
	val contractTypeCodes: List<Int>,
)
