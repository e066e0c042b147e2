/*
 * Adds no members to KElement; T appears only in the declaration.
 */
package reflect

public interface KTyped<T> : KElement
