/*
 * Fetches trust membership data through TimedStreamFlow. One call maps the numeric customer state
 * to a MembershipState, and the other passes through the active-contract flag.
 */
package app.data.trust

import app.data.repository.TimedStreamFlow
import app.dto.CustomerState
import app.dto.TrustActiveContractDto
import app.dto.TrustResponse
import app.trust.TrustRepository

class TrustCustomerStateRepository {
	fun getCustomerState() = TimedStreamFlow<TrustResponse<CustomerState>, MembershipState?>(
		serviceFlow = { TrustRepository().getCustomerState() }
	)
		.withDataMapper(CustomerStateMapper)
		.collect()

	private object CustomerStateMapper : (TrustResponse<CustomerState>) -> MembershipState? {
		// Only 0 and 1 are matched. Any other value, for example 2, maps to the waiting state. The
		// success flag is not checked before reading result.
		override fun invoke(response: TrustResponse<CustomerState>): MembershipState = when (response.result.state) {
			0 -> MembershipState.USER_HAS_INACTIVE_STATE
			1 -> MembershipState.USER_HAS_ACTIVE_STATE
			else -> MembershipState.USER_IS_WAITING_STATE
		}
	}

	/**
	 * Uses the same TimedStreamFlow pattern, with InquireStatusMapper handling the response.
	 */
	fun getInquireStatusCustomerContract() = TimedStreamFlow<TrustResponse<TrustActiveContractDto>, Boolean?>(
		serviceFlow = { TrustRepository().getInquireStatusCustomerContract() }
	)
		.withDataMapper(InquireStatusMapper)
		.collect()

	private object InquireStatusMapper : (TrustResponse<TrustActiveContractDto>) -> Boolean? {
		// Passes hasActiveContract through as is, so null reaches the collector unchanged.
		override fun invoke(response: TrustResponse<TrustActiveContractDto>): Boolean? = response.result.hasActiveContract
	}
}
