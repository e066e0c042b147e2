/*
 * Converts between Result values and stored states: a failure becomes Failure holding its
 * exception, while a success stays the raw value.
 */
package app.coroutines

import kotlin.coroutines.Continuation

// Conversions between Result values and stored completion states
@Suppress("UNCHECKED_CAST")
fun <T> Any?.unwrapResult(continuation: Continuation<T>): Result<T> = when (this) {
    is Failure -> Result.failure(exception)
    else -> Result.success(this as T)
}

/**
 * A success with a callback becomes ValueWithHandler(value, callback).
 */
fun <T> Result<T>.wrapWithHandler(onCancellation: ((Throwable) -> Unit)? = null): Any? = when (val e = exceptionOrNull()) {
    null -> when {
        onCancellation != null -> ValueWithHandler(getOrNull(), onCancellation)
        else -> getOrNull()
    }
    else -> Failure(e)
}

/**
 * Does the same as wrapWithHandler without a callback.
 */
fun <T> Result<T>.wrapFailure(caller: CancellableHandle<*>): Any? = when (val e = exceptionOrNull()) {
    null -> getOrNull()
    else -> Failure(e)
}
