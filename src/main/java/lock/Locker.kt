/*
 * A lock that suspends while being taken but is released without suspending.
 */
package lock

interface Locker {
    suspend fun lock(locked: Any)
    fun unlock(unlocked: Any)
}
