/*
 * Exposes a top-level mutable list of thirteen bond field names, kept in declaration order.
 */
package app.marketwatch

val fieldNames = arrayListOf(
    "nominalInterest",
    "payInterestInterval",
    "lastTradedPrice",
    "until",
    "dayInterest",
    "closingPriceYd",
    "lastTradedDate",
    "asset",
    "debtType",
    "ydYtm",
    "todayYtm",
    "lastMonthTradedQuantity",
    "symbol",
)
