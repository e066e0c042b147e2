/*
 * Fetches the customer's trust asset status through a TimedStreamFlow. AssetStatusMapper turns
 * each API response into a TrustResult before collect() runs.
 */
package app.data.trust

import app.data.repository.TimedStreamFlow
import app.dto.CustomerTrustAssetDto
import app.dto.NewApiResponse

class TrustAssetRepository {
	fun getStatus() = TimedStreamFlow<NewApiResponse<CustomerTrustAssetDto>, TrustResult?>(
		serviceFlow = { TrustAssetApi().getStatus() }
	)
		.withDataMapper(AssetStatusMapper)
		.collect()

	private object AssetStatusMapper : (NewApiResponse<CustomerTrustAssetDto>) -> TrustResult? {
		// Success is checked first. A failed response with code 4016 becomes Inactive, and any
		// other failure becomes Error carrying the response message.
		override fun invoke(response: NewApiResponse<CustomerTrustAssetDto>): TrustResult? = when {
			response.isSuccess -> TrustResult.Active(response.data)
			// Todo: Use error code enum
			response.errorCode == 4016 -> TrustResult.Inactive
			else -> TrustResult.Error(response.message)
		}
	}
}
