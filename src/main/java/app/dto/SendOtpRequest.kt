package app.dto

/**
 * The list is serialized under the explicit name contractTypeCodes.
 */
data class SendOtpRequest(
	@JsonFieldName("contractTypeCodes")
	val contractTypeCodes: List<Int>,
)
