/*
 * Passes the date range and detail flag to a new PortfolioRepository inside a TimedRequestFlow and
 * returns its collected result.
 */
package app.data.repository

import portfolio.PortfolioRepository

class TurnOverRepository {
	fun getTurnOver(startDate: String, endDate: String, isDetailed: Boolean) = TimedRequestFlow(
		serviceFlow = { PortfolioRepository().getTurnOver(startDate, endDate, isDetailed) }
	).collect()
}
