package app.dispatch

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A coroutine exception handler that, on Android API 26 and 27, forwards the exception
 * to the thread's uncaught exception pre-handler, which is looked up by reflection.
 * [Thread.currentThread] is passed to that handler as the first parameter.
 */
class PreHandlerUncaughtHandler : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    // Holds this instance until the lookup has run, then the found method or null
    @Volatile
    private var _preHandler: Any? = this

    /**
     * A stored this means the lookup has not run, and a stored null means it found nothing. Two
     * threads may both run the lookup, and each stores the same result.
     */
    fun findPreHandlerMethod(): Method? {
        return _preHandler.let {
            if (it !== this)
                it as Method?
            else
                try {
                    // It is invoked with a null receiver, so only a public static method is
                    // usable.
                    Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler").takeIf {
                        Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers)
                    }
                } catch (_: Throwable) { null }
                    .also { _preHandler = it }
        }
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // This covers API 26 and 27 only, since P is excluded. On every other version the
        // exception is dropped here.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O until Build.VERSION_CODES.P) {
            (findPreHandlerMethod()?.invoke(null) as? Thread.UncaughtExceptionHandler)?.uncaughtException(Thread.currentThread(), exception)
        }
    }
}
