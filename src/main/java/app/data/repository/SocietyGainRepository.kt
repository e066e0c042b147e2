/*
 * Fetches one page of society gain entries for a fund, broker and cisin through
 * PortfolioRepository, wrapped in a TimedRequestFlow with its default 40-second timeout.
 */
package app.data.repository

import app.dto.PaginationList
import app.dto.SocietyGainDto
import app.network.FailureResult
import portfolio.PortfolioRepository

/**
 * [SocietyGainRepository] is a repository that manages data for SocietyGainScreen.
 */
class SocietyGainRepository {

    fun getGainSociety(
        fundId: String,
        brokerId: String,
        cisinId: String,
        page: Int,
        size: Int,
    ): RequestState<PaginationList<SocietyGainDto>, FailureResult> {
        return TimedRequestFlow(serviceFlow = {
            PortfolioRepository().getGainSociety(fundId, brokerId, cisinId, page, size)
        }).collect()
    }
}
