/*
 * When cancellation is reported, resumes the waiting continuation with Unit, so the suspended
 * caller continues normally.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ResumeOnCancel(private val continuation: Continuation<Unit>) : CancelHandler() {
    override fun onCancellation(cause: Throwable?) {
        continuation.resume(Unit)
    }
}
