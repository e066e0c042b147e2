package reflect

/**
 * A property read through a receiver of type T. Both get and getter turn a T into its V value.
 */
public interface KProperty2<T, V> : KProperty<V>, (T) -> V {
    /**
     * The accessor of this property.
     */
    public val getter: Getter<T, V>

    /**
     * Returns the value of the property for the given receiver.
     */
    public fun get(receiver: T): V

    /**
     * A accessor to the value of the property.
     *
     * An instance of such type can be obtained through [getter].
     */
    public interface Getter<T, V> : KFunction<V>, (T) -> V
}
