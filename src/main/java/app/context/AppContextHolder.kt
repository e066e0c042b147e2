/*
 * Holds a process-wide weak reference to a Context set through setContext; context reads null
 * before that call or after the Context is collected.
 */
package app.context

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

@SuppressLint("StaticFieldLeak")
object AppContextHolder {

    private var contextRef: WeakReference<Context?> = WeakReference(null)
    val context: Context?
        get() = contextRef.get()

    fun setContext(context: Context) {
        contextRef = WeakReference(context)
    }

    var activityRef: WeakReference<AppCompatActivity?> = WeakReference(null)

}
