/*
 * Fetches payment constraints by wrapping a fresh PaymentService call in TimedStreamFlow, mapping
 * the reply to its result field, and returning the RequestState that collect() produces.
 */
package app.fastpay

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.ConstraintDto
import app.network.FailureResult
import data.payment.PaymentService as FastPayService

class FastPayConstraintsRepository {

    fun getConstraints():
        RequestState<ConstraintDto, FailureResult> {
        return TimedStreamFlow<_, ConstraintDto> { FastPayService().getConstraints() }
            .withDataMapper { it.result }
            .collect()
    }

}
