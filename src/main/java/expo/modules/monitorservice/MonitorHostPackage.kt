/*
 * Supplies the host integration with a single MonitorHost built from the given context.
 */
package expo.modules.monitorservice

import android.content.Context
import app.monitor.MonitorHost
import integration.HostPackage

class MonitorHostPackage : HostPackage {
  override fun createReactNativeHostHandlers(context: Context): List<MonitorHost> =
    listOf(MonitorHost(context))
}
