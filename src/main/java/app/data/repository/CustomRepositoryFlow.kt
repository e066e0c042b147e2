/*
 * Turns a suspend Retrofit call into a flow of ApiResult states. collect converts the response
 * with toResponseWrapper, bounds it with a timeout in asState, then passes it through
 * prepareDomainData, which applies the optional data and error mappers. The mapper lambdas capture
 * this instance, so withDataMapper and withErrorMapper are read when each result is mapped. The
 * stream begins with Idle, then carries the mapped Success or Failure.
 */
package app.data.repository

import app.network.ApiResult
import app.network.FailureResult
import app.network.ServiceResponse
import app.network.toResponseWrapper
import com.cylaren.trader.data.service.FailureException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import retrofit2.Response

open class CustomRepositoryFlow<T : Any?, S, M : Any> constructor(
    private val timeoutMillis: Long = 40000L,
    private val serviceFlow: suspend () -> Response<T>
) {
    private var errorMapper: ((FailureResult) -> M)? = null
    private var dataMapper: ((T) -> S)? = null

    fun collect(): RequestState<S, M> {
        val flow: Flow<ServiceResponse<T>> = flow {
            emit(serviceFlow.invoke().toResponseWrapper())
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

    fun withDataMapper(mapper: (T) -> S): CustomRepositoryFlow<T, S, M> {
        this.dataMapper = mapper

        return this
    }
}

/**
 * Races the upstream against timeOut: the launched job forwards values and closes the channel when
 * the upstream ends. If the delay runs out first, the job is cancelled and a "time out" exception
 * is thrown, which catch turns into a Failure. Any other error that is not a FailureException is
 * wrapped in one built from its message.
 */
fun <T> Flow<T>.asState(timeOut: Long): Flow<ApiResult<T>> {
    return channelFlow<T> {
        val j = launch {
            collect { send(it) }
            close()
        }
        delay(timeOut)
        j.cancel()
        close()
        throw Exception("time out")
    }.map<T, ApiResult<T>> {
        return@map ApiResult.Success(it)
    }.catch {
        emit(
            ApiResult.Failure(
                it as? FailureException ?: FailureException(
                    it.message
                        ?: ""
                )
            )
        )
    }.onStart {
        // Idle comes before any result, so a collector sees a pending state before the request
        // finishes.
        emit(ApiResult.Idle)
    }
}

fun <T , S , M> Flow<ApiResult<ServiceResponse<T>>>.prepareDomainData(
    prepareSuccessDomainData: (T) -> S,
    prepareFailureDomainData : (FailureResult)->M
): Flow<ApiResult<ServiceResponse<S>>> {
    return flow {
        collect {
            when (it) {
                is ApiResult.Success<ServiceResponse<T>> -> {
                    val pureDomainData = prepareSuccessDomainData(it.data.successResult)
                    emit(ApiResult.Success(ServiceResponse(pureDomainData, it.data.requestInfo)))
                }
                is ApiResult.Failure -> {
                    // The mapped failure is stored on the exception's extra field before
                    // re-emitting. A missing error code becomes 0.
                    it.exception.extra = prepareFailureDomainData(FailureResult(it.exception.message ?: "" , it.exception.error?.code ?: 0 ))
                    emit(ApiResult.Failure(it.exception))
                }
                ApiResult.Idle -> {
                    emit(ApiResult.Idle)
                }
            }
        }
    }
}
