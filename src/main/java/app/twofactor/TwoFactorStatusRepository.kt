/*
 * Wraps the activate, deactivate and status calls of TwoFactorRepository. Each call is built as a
 * TimedStreamFlow, and one of the three mapper objects turns its response into a local result type
 * before collect is called. A new TwoFactorRepository is made per call, and this class holds no
 * fields.
 */
package app.twofactor

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.NewApiResponse
import app.dto.Otp
import app.network.FailureResult
import twofactor.TwoFactorRepository

class TwoFactorStatusRepository {
    fun activate(): RequestState<TwoFactorResult, FailureResult> = TimedStreamFlow<_, TwoFactorResult> { TwoFactorRepository().activate() }
        .withDataMapper(ActivateResultMapper)
        .collect()

    fun deactivate(body: Otp): RequestState<ActivationResult, FailureResult> = TimedStreamFlow<_, ActivationResult> { TwoFactorRepository().deactivate(body) }
        .withDataMapper(DeactivateResultMapper)
        .collect()

    fun getStatus(): RequestState<TwoFactorState, FailureResult> = TimedStreamFlow<_, TwoFactorState> { TwoFactorRepository().getStatus() }
        .withDataMapper(GetStatusResultMapper)
        .collect()

    /**
     * Success alone is not enough: a successful response whose data is false still yields Failed,
     * so both must be true for Succeed.
     */
    internal object ActivateResultMapper : (NewApiResponse<Boolean>) -> TwoFactorResult {
        override fun invoke(it: NewApiResponse<Boolean>): TwoFactorResult = when {
            it.isSuccess -> if (it.data) TwoFactorResult.Succeed(it.message) else TwoFactorResult.Failed(it.message)
            else -> TwoFactorResult.Failed(it.message)
        }
    }

    /**
     * Same rule as activation, typed as ActivationResult for the deactivate call.
     */
    internal object DeactivateResultMapper : (NewApiResponse<Boolean>) -> ActivationResult {
        override fun invoke(it: NewApiResponse<Boolean>): ActivationResult = when {
            it.isSuccess -> if (it.data) ActivationResult.Succeed(it.message) else ActivationResult.Failed(it.message)
            else -> ActivationResult.Failed(it.message)
        }
    }

    internal object GetStatusResultMapper : (NewApiResponse<Int>) -> TwoFactorState {
        override fun invoke(it: NewApiResponse<Int>): TwoFactorState = when {
            // Any nonzero code counts as enabled, so 1 or 2 gives ENABLED; only 0 gives DISABLED.
            it.isSuccess -> when {
                it.data == 0 -> TwoFactorState.DISABLED
                else -> TwoFactorState.ENABLED
            }
            else -> TwoFactorState.ERROR
        }
    }
}
