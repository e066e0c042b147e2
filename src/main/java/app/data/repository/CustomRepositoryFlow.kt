package app.data.repository

import app.network.FailureResult
import app.network.ServiceResponse
import app.network.toResponseWrapper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.Response

open class CustomRepositoryFlow<T : Any?, S, M> constructor(
    private val timeoutMillis: Long = 40000L,
    private val serviceFlow: suspend () -> Response<T>
) {
    /**
     * Both mappers are optional, and setting one again replaces the earlier one.
     */
    private var errorMapper: ((FailureResult) -> M)? = null
    private var dataMapper: ((T) -> S)? = null

    fun collect(): RequestState<S, M> {
        // Cold flow; the service call runs only when the state collects it.
        val flow: Flow<ServiceResponse<T>> = flow {
            emit(toResponseWrapper(serviceFlow.invoke()))
        }

        // Without a mapper, the raw data or failure is passed through unchanged.
        return RequestState(
            flow.asState(timeoutMillis)
                .prepareDomainData(
                    { data: T -> (dataMapper?.invoke(data) ?: data) as S },
                    { info: FailureResult -> errorMapper?.invoke(info) ?: info as M })
        )
    }

    fun withErrorMapper(mapper: (FailureResult) -> M): CustomRepositoryFlow<T, S, M> {
        this.errorMapper = mapper

        return this
    }

    /**
     * Returns this instance so the call can be chained before collect.
     */
    fun withDataMapper(mapper: (T) -> S): CustomRepositoryFlow<T, S, M> {
        this.dataMapper = mapper

        return this
    }
}
