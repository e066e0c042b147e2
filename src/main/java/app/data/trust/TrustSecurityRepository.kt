/*
 * Calls TrustRepository.getActiveSecuritiesInTrust through a TimedStreamFlow, maps the response to
 * its result.data list and returns the collected RequestState.
 */
package app.data.trust

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.ActiveSecurityDto
import app.network.FailureResult
import app.trust.TrustRepository

class TrustSecurityRepository {
    fun getActiveSecurities(): RequestState<ArrayList<ActiveSecurityDto>, FailureResult> {
        return TimedStreamFlow<_, ArrayList<ActiveSecurityDto>>(
            serviceFlow = { TrustRepository().getActiveSecuritiesInTrust() }
        ).withDataMapper { it.result.data }
            .collect()
    }
}
