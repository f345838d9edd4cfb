package app.sync

import app.slots.NO_WAKE_UPS
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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

    assertSame(NO_WAKE_UPS, lock.cancel(owner))
    assertTrue(lock.tryLock(owner))
  }

  @Test
  fun lockSuspendsUntilWakeNext() = runBlocking {
    lock.tryLock(owner)
    val waiter = launch(start = CoroutineStart.UNDISPATCHED) { lock.lock() }
    assertFalse(waiter.isCompleted)

    lock.wakeNext()
    waiter.join()
    assertFalse(lock.tryUnlock())
  }

  @Test
  fun aWakeUpWithNobodyWaitingIsRecorded() = runBlocking {
    lock.tryLock(owner)
    lock.wakeNext()

    val waiter = launch(start = CoroutineStart.UNDISPATCHED) { lock.lock() }
    assertTrue(waiter.isCompleted)
    assertTrue(lock.tryUnlock())
  }
}
