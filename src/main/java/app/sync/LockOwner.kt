package app.sync

/** The owner on whose behalf a [SuspendLock] is taken. */
internal class LockOwner

/** [SuspendLock]'s state while the slot is taken and nobody waits. */
internal val BINARY_LOCKED = Any()

/** [SuspendLock]'s state once a wake-up arrived with nobody waiting. */
internal val MANY = Any()
