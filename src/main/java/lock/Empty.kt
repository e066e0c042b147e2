/*
 * Wraps any value, including null, and prints it as Empty[value].
 */
package lock

class Empty(val value: Any?) {
    override fun toString(): String = "Empty[$value]"
}
