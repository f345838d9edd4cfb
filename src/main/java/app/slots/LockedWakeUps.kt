/*
 * An abstract lock slot: tryLock claims it for an owner, and cancel frees it and hands back the
 * continuations to resume, or NO_WAKE_UPS when there are none.
 */
package app.slots

import kotlin.coroutines.Continuation

/**
 * A lock slot held for a state of type [T]. [cancel] frees the slot and returns the waiters that
 * the caller must resume.
 */
abstract class LockedWakeUps<T> {
  abstract fun tryLock(owner: T): Boolean

  abstract fun cancel(owner: T): Array<Continuation<Unit>?>
}

/** Returned by [LockedWakeUps.cancel] when there is nobody to wake. */
val NO_WAKE_UPS: Array<Continuation<Unit>?> = arrayOfNulls(0)
