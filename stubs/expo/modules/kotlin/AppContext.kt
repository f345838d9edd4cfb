// Stand-in for the Expo module runtime: what a module sees of its host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(@Volatile var reactContext: Context?) {
  /** The host's listener: receives every event that a module sends. */
  var onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }

  val currentActivity: Activity?
    get() = (reactContext as? ReactContext)?.currentActivity

  fun emit(name: String, body: Map<String, Any?>) {
    checkNotNull(reactContext) { "No React context: $name cannot be sent" }
    onEvent(name, body)
  }

  /** Installs the module as the host does: binds it to this context and runs its OnCreate. */
  fun install(module: Module): ModuleDefinitionData {
    module.appContext = this
    return module.definition().also { it.onCreate() }
  }
}
