/*
 * Maps each security type constant to a numeric id, and VENTURE and PRIVATE share id 9.
 */
package app.dto

enum class SecurityType(val securityTypeId: Int)
{
	GOLD_SILVER(19),
	FIXED_INCOME(12),
	REAL_ESTATE(15),
	PROJECT(28),
	FUND_OF_FUNDS(31),
	VENTURE(9),
	PRIVATE(9);
	
	companion object
}
