package app.chain

import android.content.Context
import android.util.AttributeSet
import android.view.View

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

import app.inflation.ViewFactory

// initializes / creates the view
class ReflectiveViewFactory : ViewFactory {

    /**
     * Creates a new instance of a View.
     *
     * @param parent The parent view for the View being created.
     * @param name The name of the View being created.
     * @param context The Context the View is being created in.
     * @param set The attributes set containing the XML attributes for the View.
     * @return The newly created View instance.
     */
    override fun onCreateView(
        parent: View?, name: String, context: Context, set: AttributeSet?
    ): View? {
        try {
            // name must be a fully qualified class name; a non-View class throws
            // ClassCastException, which is rethrown below.
            val clazz = Class.forName(name).asSubclass(View::class.java)
            var constructor: Constructor<out View>
            var params: Array<Any?>
            // Prefer the (Context, AttributeSet) constructor, as XML inflation does; fall back to
            // (Context) and drop the attributes.
            try {
                constructor = clazz.getConstructor(*contextAttrsSignature)
                params = arrayOf(context, set)
            } catch (e: NoSuchMethodException) {
                // If this constructor is missing too, the NoSuchMethodException is caught below
                // and null is returned.
                constructor = clazz.getConstructor(*contextSignature)
                params = arrayOf(context)
            }
            // getConstructor only finds public constructors.
            constructor.isAccessible = true
            return constructor.newInstance(*params)
        } catch (e: Exception) {
            // Reflection failures are logged and produce null; InvocationTargetException wraps an
            // exception thrown by the view's own constructor.
            when (e) {
                is ClassNotFoundException, is NoSuchMethodException, is IllegalAccessException, is InstantiationException -> e.printStackTrace()
                is InvocationTargetException -> e.printStackTrace()
                else -> throw e
            }
        }
        // Null lets ViewCreatingInterceptor fall back to the requested name.
        return null
    }

    companion object {
        /**
         * Shared signature arrays, so lookups do not allocate new ones on each call.
         */
        private val contextSignature = arrayOf<Class<*>>(Context::class.java)
        private val contextAttrsSignature =
            arrayOf<Class<*>>(Context::class.java, AttributeSet::class.java)
    }
}
