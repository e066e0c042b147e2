/*
 * A callable whose call result is the property's value, of type T.
 */
package reflect

interface KProperty<out T> : KCallable<T>
