package bank

import app.api.BankAccountApi
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.BankDto
import app.dto.City
import app.network.FailureResult

/** Searches the banks by name for the bank picker. */
class BankListRepository {
    /**
     * Each search builds its own API and request, with the query sent as typed.
     */
    fun searchBanks(query: String): RequestState<ArrayList<BankDto>, FailureResult> =
        TimedRequestFlow(serviceFlow = { BankAccountApi().searchBanks(query) }).collect()

    /** Searches the cities by name for the branch-city picker. */
    fun searchCities(query: String): RequestState<ArrayList<City>, FailureResult> =
        TimedRequestFlow(serviceFlow = { BankAccountApi().searchCities(query) }).collect()
}
