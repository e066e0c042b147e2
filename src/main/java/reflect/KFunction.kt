/*
 * A callable returning R that can also be used as a Function.
 */
package reflect

public interface KFunction<out R> : KCallable<R>, Function<R>
