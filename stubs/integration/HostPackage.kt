// Stand-in for the host's package interface: a package gives the host its React host handlers.
package integration

import android.content.Context
import reacthost.ReactHostHandler

interface HostPackage {
  fun createReactNativeHostHandlers(context: Context): List<ReactHostHandler>
}
