/*
 * Holds buy and sell commission coefficients; each is null when no parameter matches.
 */
package app.market

data class CommissionCoefficient(val buy: Double?, val sell: Double?)
