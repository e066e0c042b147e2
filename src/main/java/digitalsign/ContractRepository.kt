/*
 * Wraps the contract calls of the digital signature service: listing signable contracts,
 * previewing contracts by type code, and signing. Each call pairs a TimedStreamFlow around a fresh
 * DigitalSignService with one mapper object, then collects into a RequestState. The mappers
 * convert a NewApiResponse into an ArrayList or into the ContractPreviewResult and
 * SignContractResult outcome types.
 */
package digitalsign

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.DigitalSignatureContract
import app.dto.NewApiResponse
import app.dto.SignContractQuery
import app.dto.SignableContractsDto
import app.network.FailureResult
import app.service.DigitalSignService

class ContractRepository {

    fun getSignableContracts(): RequestState<ArrayList<SignableContractsDto>, FailureResult> =
        TimedStreamFlow<_, ArrayList<SignableContractsDto>>(serviceFlow = { DigitalSignService().getSignableContracts() })
            .withDataMapper(SignableContractsMapper)
            .collect()

    /**
     * Only this call passes its own timeout of 50,000 ms; the other calls use TimedStreamFlow's
     * default, and the whole list of type codes goes out in one request.
     */
    fun getContractPreview(contractTypeCodes: List<Int>): RequestState<ContractPreviewResult, FailureResult> =
        TimedStreamFlow<_, ContractPreviewResult>(serviceFlow = {
            DigitalSignService().getContractPreview(contractTypeCode = contractTypeCodes)
        }, timeoutMillis = 50_000L)
            .withDataMapper(ContractPreviewMapper)
            .collect()

    fun signContract(signContractQuery: SignContractQuery): RequestState<SignContractResult, FailureResult> =
        TimedStreamFlow<_, SignContractResult>(serviceFlow = {
            DigitalSignService().signContract(signContractQuery = signContractQuery)
        })
            .withDataMapper(SignContractMapper)
            .collect()

    /**
     * The Int payload is ignored; only isSuccess picks the outcome, and message is kept on
     * failure.
     */
    object SignContractMapper : (NewApiResponse<Int>) -> SignContractResult {
        override fun invoke(it: NewApiResponse<Int>) = when {
            it.isSuccess -> SignContractResult.Success
            else -> SignContractResult.Failure(it.message)
        }
    }

    object SignableContractsMapper : (NewApiResponse<ArrayList<SignableContractsDto>>) -> ArrayList<SignableContractsDto> {
        override fun invoke(it: NewApiResponse<ArrayList<SignableContractsDto>>) = when {
            // A failed response also maps to an empty list, so callers cannot tell a failure from
            // having no signable contracts.
            it.isSuccess -> it.data
            else -> arrayListOf()
        }
    }

    object ContractPreviewMapper : (NewApiResponse<DigitalSignatureContract>) -> ContractPreviewResult {
        override fun invoke(it: NewApiResponse<DigitalSignatureContract>) = when {
            it.isSuccess -> {
                // A success with no contract is reported through errorCode, giving three outcomes:
                // for example, isSuccess true with data null and errorCode 5 becomes Code(5),
                // while non-null data becomes Data.
                when (it.data) {
                    null -> ContractPreviewResult.Code(code = it.errorCode)
                    else -> ContractPreviewResult.Data(contract = it.data)
                }
            }

            else -> ContractPreviewResult.Failure(failureMessage = it.message)
        }
    }
}
