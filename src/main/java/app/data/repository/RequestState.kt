/*
 * Turns a flow of ApiResult values into UI reactions set up by chained builder calls, each of
 * which returns the same instance. runOn starts collecting in the given scope on the main
 * dispatcher. The inner collector shows or dismisses a loading dialog and unwraps a successful
 * ServiceResponse payload for onSuccess. On failure it either runs the offline callback or builds
 * an error message for an optional toast and for onResult. Every emitted value then goes to each
 * registered RequestHandler, and callbacks are read at emit time, so later setters affect later
 * emissions.
 */
package app.data.repository

import android.app.Activity
import app.media.DialogHelper
import app.network.ApiResult
import app.network.ServiceResponse
import app.network.getErrorField
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.showToastMessage
import com.cylaren.trader.data.service.OfflineException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * [RequestState] is responsible for handling success, error, and loading states of a request flow
 * and passing them to the registered callbacks and handlers.
 */
class RequestState<T, M : Any>(
    private val flow: Flow<ApiResult<ServiceResponse<T>>>,
) {
    private var onFinished: (() -> Unit)? = null
    private var onResult: ((M) -> Unit)? = null
    /**
     * runOn replaces this with a default that toasts errorMessage, so onOffline only takes effect
     * when it is called after runOn.
     */
    private lateinit var onOfflineFun: () -> Unit
    private var onSuccess: ((T) -> Unit)? = null
    private var showLoading = false
    private var showErrorToast = false
    /**
     * Rewritten on each failure before the offline callback or the toast reads it.
     */
    private var errorMessage = ""
    private var fallbackMessage = "message"

    /**
     * A set, so registering an equal handler again has no effect.
     */
    private val handlers = mutableSetOf<RequestHandler>()

    fun runOn(coroutineScope: CoroutineScope, activityInstance: Activity?): RequestState<T, M> {
        onOfflineFun = {
            activityInstance?.apply {
                showToastMessage(errorMessage)
            }
        }
        // Collection starts on the main looper's next turn, after the caller has attached its
        // callbacks and handlers; they run on the main thread.
        coroutineScope.launch(Dispatchers.Main) { flow.collect(RequestStateCollector(activityInstance)) }
        return this
    }

    fun addHandler(handler: RequestHandler): RequestState<T, M> = apply {
        handlers.add(handler)
    }

    fun onFinished(function: () -> Unit): RequestState<T, M> = apply { onFinished = function }

    fun onResult(function: (M) -> Unit): RequestState<T, M> = apply { onResult = function }

    fun onOffline(function: () -> Unit): RequestState<T, M> = apply { onOfflineFun = function }

    fun onSuccess(function: (T) -> Unit): RequestState<T, M> = apply { onSuccess = function }

    fun enableLoading(): RequestState<T, M> = apply { showLoading = true }

    fun enableErrorToast(): RequestState<T, M> = apply { showErrorToast = true }

    private inner class RequestStateCollector(
        private val activityInstance: Activity?,
    ) : FlowCollector<ApiResult<ServiceResponse<T>>> {
        override suspend fun emit(value: ApiResult<ServiceResponse<T>>) {
            when (value) {
                is ApiResult.Idle -> {
                    if (showLoading)
                        activityInstance?.run { DialogHelper.showLoading(this) }
                }

                is ApiResult.Success -> {
                    if (showLoading) {
                        DialogHelper.dismissLoading()
                    }
                    val result = value.data
                    // A ServiceResponse payload yields its successResult; any other payload is
                    // passed through as is.
                    val successResult = if (result is ServiceResponse<*>) result.successResult else result
                    // Any exception from the cast or from onSuccess is swallowed, so onFinished
                    // and the handlers still run.
                    try {
                        onSuccess?.invoke(successResult as T)
                    } catch (_: Exception) {
                    }
                    onFinished?.invoke()
                }

                is ApiResult.Failure -> {
                    if (showLoading) {
                        DialogHelper.dismissLoading()
                    }
                    val error = value.exception
                    // The offline branch runs only the offline callback: no error toast, no
                    // onResult and no onFinished.
                    if (error is OfflineException) {
                        errorMessage =
                            activityInstance?.getString(
                                R.string.check_network_connection,
                            ).orEmpty()
                        onOfflineFun()
                    } else {
                        errorMessage =
                            error.getErrorField(fallbackMessage).takeIf {
                                !it.isNullOrBlank()
                            } ?: activityInstance?.getString(R.string.connection_error).orEmpty()
                        if (showErrorToast) {
                            activityInstance?.apply {
                                showToastMessage(errorMessage)
                            }
                        }
                        // onResult runs only for a non-null extra; a failed cast or a throwing
                        // callback is swallowed.
                        try {
                            error.extra?.let { onResult?.invoke(it as M) }
                        } catch (_: Exception) {
                        }
                        onFinished?.invoke()
                    }
                }
            }
            // Runs after the state branch for every value, Idle included.
            handlers.forEach { handler ->
                handler.handle(emit = value)
            }
        }
    }
}
