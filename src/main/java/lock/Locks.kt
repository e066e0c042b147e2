/*
 * Shared lock states, Empty wrappers for two of them, and a factory that creates a LockImpl,
 * unlocked by default.
 */
package lock

import symbols.LockState

val lockFail = LockState("LOCK_FAIL")
val unlockFail = LockState("UNLOCK_FAIL")
val locked = LockState("LOCKED")
val unlocked = LockState("UNLOCKED")

val lockedEmpty = Empty(locked)
val unlockedEmpty = Empty(unlocked)

fun create(locked: Boolean = false) : Locker = LockImpl(locked)
