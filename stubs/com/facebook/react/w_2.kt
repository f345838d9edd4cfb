// Stand-in for React Native's host, under the name the code calls it by: it tells its handlers
// that it was created, fires the registered callbacks each time a React instance (re)starts,
// and reports an instance's death to the handlers.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.CopyOnWriteArrayList
import reacthost.ReactHostHandler

class w_2(context: Context, private val handlers: List<ReactHostHandler>) {
  private val callbacks = CopyOnWriteArrayList<() -> Unit>()
  @Volatile private var current: ReactContext? = null

  init {
    handlers.forEach { it.onDidCreateReactHost(context, this) }
  }

  /** Registers a callback fired each time a React instance starts. */
  fun k(callback: () -> Unit) {
    callbacks += callback
  }

  /** The current instance's React context, null while none runs. */
  fun i(): ReactContext? = current

  fun startInstance(reactContext: ReactContext) {
    current = reactContext
    callbacks.forEach { it() }
  }

  fun reportInstanceException(exception: Exception) {
    current = null
    handlers.forEach { it.onReactInstanceException(false, exception) }
  }
}
