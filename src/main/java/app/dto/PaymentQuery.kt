/*
 * Carries a payment's amount, bank account, settlement delay and request date, all as strings.
 */
package app.dto

import java.io.Serializable

data class PaymentQuery(
	private val amount: String,
	private val bankAccountId: String,
	private val settlementDelay: String,
	private val requestDate: String
): Serializable
