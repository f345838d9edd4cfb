// Stand-in for the runtime object that owns the coroutine scope of async player work.
package runtime

import kotlinx.coroutines.CoroutineScope

fun interface ScopeOwner {
  fun coroutineScope(): CoroutineScope
}
