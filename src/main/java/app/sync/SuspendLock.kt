/*
 * Pairs one suspended waiter with wake-up signals through a single atomic state: tryLock claims
 * the free slot, lock parks the caller there, wakeNext resumes the parked caller or records MANY,
 * and tryUnlock reports whether a wake-up was recorded.
 */
package app.sync

import app.slots.LockedWakeUps
import app.slots.NO_WAKE_UPS
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Single-waiter slot. [state] is null when free, [BINARY_LOCKED] when taken,
 * [MANY] when a wake-up arrived with nobody waiting, or the continuation
 * suspended in [lock].
 */
internal class SuspendLock : LockedWakeUps<LockOwner>() {
  private val state = AtomicReference<Any?>(null)

  override fun tryLock(owner: LockOwner): Boolean {
    return state.compareAndSet(null, BINARY_LOCKED)
  }

  suspend fun lock() {
    // Suspends only when the slot is exactly BINARY_LOCKED; if it is free or already MANY, the
    // caller resumes at once.
    suspendCancellableCoroutine<Unit> { cont ->
      if (!state.compareAndSet(BINARY_LOCKED, cont)) {
        cont.resume(Unit)
      }
    }
  }

  override fun cancel(owner: LockOwner): Array<Continuation<Unit>?> {
    state.setRelease(null)
    return NO_WAKE_UPS
  }

  fun wakeNext() {
    while (true) {
      val state = state.getAcquire()
      if (state == null || state == MANY) {
        return
      } else if (state != BINARY_LOCKED) {
        if (this.state.compareAndSet(state, BINARY_LOCKED)) {
          @Suppress("UNCHECKED_CAST")
          (state as CancellableContinuation<Unit>).resume(Unit)
          return
        }
      } else if (this.state.compareAndSet(state, MANY)) {
        return
      }
    }
  }

  /**
   * Returns true only if a wake-up was recorded as MANY since the slot was taken; either way the
   * slot is left taken.
   */
  fun tryUnlock(): Boolean = state.getAndSet(BINARY_LOCKED)!! == MANY
}
