/*
 * Fetches the valid time for an exit request and returns the response's result string through
 * TimedStreamFlow.
 */
package app.data.trust

import app.data.repository.TimedStreamFlow
import app.dto.TrustResponse
import app.trust.TrustRepository

class TrustExitTimeRepository {
	fun getValidTime() = TimedStreamFlow<TrustResponse<String>, String?>(
		serviceFlow = { TrustRepository().getValidTimeForProcessExitRequest() }
	)
		.withDataMapper(ValidTimeMapper)
		.collect()

	private object ValidTimeMapper : (TrustResponse<String>) -> String? {
		// The result is passed through unchanged.
		override fun invoke(response: TrustResponse<String>): String? = response.result
	}
}
