package constants

/** The MarketBond field that each column type of the bonds table sorts by (12 is the symbol). */
val SORT_KEYS = arrayListOf(
    "nominalInterest", "payInterestInterval", "lastTradedPrice", "until", "dayInterest",
    "closingPriceYd", "lastTradedDate", "asset", "debtTypeTitle", "ytmPercent", "todayYtm",
    "lastMonthTradedQuantity", "symbol"
)
