package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainDispatcherLoader {
    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Dispatcher for the main looper, or null if it could not be created.
     */
    val main: MainDispatcherBase?

    init {
        // Any exception while creating the handler or dispatcher leaves main null instead of
        // failing the object's initialization.
        val main = runCatching { HandlerDispatcher(createHandler(Looper.getMainLooper(), true)) }

        @Suppress("UNCHECKED_CAST")
        this.main = if (main.isFailure) null else main.getOrNull() as MainDispatcherBase?
    }

    /**
     * Creates a [Handler] for [looper]. When [async] is set, an asynchronous one is created
     * through hidden API: `createAsync` on API 28 and higher, the hidden constructor below that.
     */
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) return Handler(looper)
        // On this path a reflection failure is not caught, so it propagates to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        }
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (_: NoSuchMethodException) {
            // Fallback to the synchronous Handler if the hidden constructor is missing.
            return Handler(looper)
        }
        // The trailing true makes the handler asynchronous, with no callback.
        return constructor.newInstance(looper, null, true)
    }
}
