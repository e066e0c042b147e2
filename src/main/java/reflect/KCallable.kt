package reflect

/**
 * This is the shared base of properties and functions here. call takes its arguments positionally.
 */
public interface KCallable<out R> {
    /**
     * Returns the name of this callable.
     */
    public val name: String

    /**
     * Calls this callable with the specified arguments.
     */
    public fun call(vararg args: Any?): R
}
