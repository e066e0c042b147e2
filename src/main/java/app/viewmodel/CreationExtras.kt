/*
 * Typed key-value holder for values passed when a ViewModel is created; each subclass decides how
 * lookup works, and EmptyExtras answers null for every key.
 */
package app.viewmodel

abstract class CreationExtras {

    interface ExtrasKey<T>

    private val extras = mutableMapOf<ExtrasKey<*>, Any?>()

    abstract fun <T> get(key: ExtrasKey<T>): T?

    fun getExtras(): MutableMap<ExtrasKey<*>, Any?> {
        /**
         * Returns the live map, so writes by callers change this instance.
         */
        return extras;
    }

    class EmptyExtras : CreationExtras() {
        override fun <T> get(key: ExtrasKey<T>): T? {
            return null
        }

        companion object {
            val EMPTY = EmptyExtras()
        }
    }
}
