package app.monitor

import reacthost.ReactHostHandler

import android.content.Context
import android.content.Intent
import android.util.Log

import com.facebook.react.w_2

import expo.modules.monitorservice.MonitorForegroundService

/**
 * Once a React instance has died, stops the monitoring service and posts a notification. Every
 * created host gets a callback that shows the crash overlay on the current activity when
 * monitoring has been stopped.
 */
class MonitorHost(private val context: Context) : ReactHostHandler {

  // Set once a React instance has died.
  @Volatile private var stopped: Boolean = false

  private var reactHost: w_2? = null

  override fun onDidCreateReactHost(context: Context, reactHost: w_2) {
    this.reactHost = reactHost

    // The check runs when the callback fires, not at registration, so a host created earlier still
    // shows the overlay after a later instance death.
    reactHost.k {
      if (stopped) {
        reactHost.i()?.currentActivity
          ?.let { CrashNotifier.showOverlay(it) }
      }
    }
  }

  override fun onReactInstanceException(useDeveloperSupport: Boolean, exception: Exception) {
    // Set before teardown so the flag holds even if stopping the service fails.
    stopped = true
    try {
      Log.e("MonitorHost", "React instance died; stopping monitoring so the UI cannot lie", exception)
      context.stopService(Intent(context, MonitorForegroundService::class.java))
      // Shares the try with stopService, so a throw there skips the notification.
      CrashNotifier.postStoppedNotification(context)
    } catch (t: Throwable) {
      Log.w("MonitorHost", "Failed to tear down monitoring after instance death", t)
    }
  }
}
