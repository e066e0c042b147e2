/*
 * Describes one payment request, giving every field a default, and extends OrderDetail so it can
 * be handled as one.
 */
package app.dto

data class PaymentRequestDto
/**
 * With these defaults, Java callers get a no-argument constructor, and the var fields can be
 * filled in later.
 */
@JvmOverloads
constructor(
	var id: String = "",
	var amount: Long = 0,
	var requestDate: String = "",
	var number: String = "",
	var creationDate: String = "",
	var bankTitle: String = "",
	var bankAccountNumber: String = "",
	var brokerBranchTitle: String = "",
	val paymentRequestType: Int = 0,
	val paymentRequestTypeTitle: String = "",
	val stateTitle: String = "",
	val stateCode: Int = 0,
	var isRemovable: Boolean = false
): OrderDetail()
