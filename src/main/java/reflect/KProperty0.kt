package reflect

/**
 * A property that is read without a receiver.
 */
public interface KProperty0<out V> : KProperty<V>, () -> V {
    /**
     * Returns the value of the property.
     */
    public fun get(): V
}
