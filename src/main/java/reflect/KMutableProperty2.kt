/*
 * Adds no members of its own to KProperty2 over receiver T and value V.
 */
package reflect

public interface KMutableProperty2<T, V> : KProperty2<T, V>, KProperty<V>
