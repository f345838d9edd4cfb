// Stand-in for the host's React Native lifecycle hooks that a package hands in.
package reacthost

import android.content.Context
import com.facebook.react.w_2

interface ReactHostHandler {
  fun onDidCreateReactHost(context: Context, reactHost: w_2)

  fun onReactInstanceException(useDeveloperSupport: Boolean, exception: Exception)
}
