/*
 * Extras that can take new entries after creation, starting from a copy of another instance's
 * entries.
 */
package app.viewmodel

class MutableCreationExtras : CreationExtras {
    constructor(initialExtras: CreationExtras = EmptyExtras.EMPTY) {
        // Copies the entries, so later puts here do not touch the map of initialExtras.
        getExtras().putAll(initialExtras.getExtras())
    }

    override fun <T> get(key: ExtrasKey<T>): T? {
        // Unchecked cast; a missing key gives null.
        return getExtras()[key] as T?
    }

    fun <T> put(key: ExtrasKey<T>, t: T) {
        // Overwrites any value already stored under the key.
        getExtras()[key] = t
    }
}
