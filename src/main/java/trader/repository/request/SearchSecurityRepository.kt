/*
 * Offers two security searches as RequestState results: a market search by query string, and a
 * normal search that also passes a result limit. Each is wrapped in TimedRequestFlow with no
 * mapping.
 */
package trader.repository.request

import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.dto.Security
import app.market.NormalSearchRepository
import app.network.FailureResult
import app.api.SecuritySearchRepository

class SearchSecurityRepository {


  fun getSecurities(query: String)
      : RequestState<ArrayList<Security>, FailureResult> =
    TimedRequestFlow {
      SecuritySearchRepository().searchMarketSecurities(query)
    }
      .collect()

  fun searchNormals(query: String, limit: Int)
      : RequestState<ArrayList<Security>, FailureResult> =
    TimedRequestFlow {
      NormalSearchRepository().searchNormals(query, limit)
    }
      .collect()
}
