/*
 * Checks SuspendLock's slot and its wake-ups: tryLock and cancel with no waiters, a race between
 * two threads over many locks, a waiter resumed by wakeNext, and a wake-up recorded before anyone
 * waits.
 */
package app.sync

import app.slots.NO_WAKE_UPS
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SuspendLockTest {
  private val lock = SuspendLock()
  private val owner = LockOwner()

  @Test
  fun tryLockTakesAFreeSlotOnlyAndCancelFreesIt() {
    assertTrue(lock.tryLock(owner))
    assertFalse(lock.tryLock(owner))

    // With nobody waiting, cancel returns the shared NO_WAKE_UPS array itself.
    assertSame(NO_WAKE_UPS, lock.cancel(owner))
    assertTrue(lock.tryLock(owner))
  }

  @Test
  fun twoThreadsRacingForFreeSlotsTakeEachOnce() {
    val locks = Array(300_000) { SuspendLock() }
    val taken = AtomicInteger()
    val start = CyclicBarrier(2)
    // The barrier starts both threads together; each lock must be taken exactly once, so the count
    // equals 300 000.
    List(2) { thread { start.await(); locks.forEach { if (it.tryLock(owner)) taken.incrementAndGet() } } }.forEach { it.join() }
    assertEquals(locks.size, taken.get())
  }

  @Test
  fun lockSuspendsUntilWakeNext() = runBlocking {
    lock.tryLock(owner)
    val waiter = launch(start = CoroutineStart.UNDISPATCHED) { lock.lock() }
    assertFalse(waiter.isCompleted)

    lock.wakeNext()
    waiter.join()
    // After this hand-over tryUnlock returns false, unlike after a wake-up that nobody waited for.
    assertFalse(lock.tryUnlock())
  }

  @Test
  fun aWakeUpWithNobodyWaitingIsRecorded() = runBlocking {
    lock.tryLock(owner)
    lock.wakeNext()

    // The recorded wake-up lets lock() finish without suspending, and tryUnlock then succeeds.
    val waiter = launch(start = CoroutineStart.UNDISPATCHED) { lock.lock() }
    assertTrue(waiter.isCompleted)
    assertTrue(lock.tryUnlock())
  }
}
