/*
 * Connects a JavaScript module named "MonitorService" to an Android foreground service. Its async
 * functions either build an intent for MonitorForegroundService or call static helpers on that
 * service and on CrashNotifier; each returns null without acting when no React context exists.
 * Notification button presses come back as an app-local broadcast, which the receiver turns into
 * an "onMonitorServiceAction" event carrying the action id. A flag keeps the receiver registered
 * at most once at a time. It is registered on creation and again before each service start, and
 * unregistered on destroy.
 */
package expo.modules.monitorservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import app.monitor.CrashNotifier
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MonitorServiceModule : Module() {
  /**
   * Lets register and unregister be called repeatedly without registering twice or unregistering a
   * receiver that was never added.
   */
  private var receiverRegistered = false

  private val notificationReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action != MonitorForegroundService.ACTION_NOTIFICATION_ACTION) return
      // Broadcasts with no "action_id" string extra are ignored and send no event.
      val actionId = intent.getStringExtra("action_id") ?: return
      sendEventSafely("onMonitorServiceAction", mapOf("action" to actionId))
    }
  }

  override fun definition() = ModuleDefinition {
    Name("MonitorService")

    Events("onMonitorServiceAction")

    OnCreate {
      registerNotificationReceiver()
    }

    OnDestroy {
      unregisterNotificationReceiver()
    }

    // Registration is retried here because it silently does nothing, and leaves the flag false, if
    // OnCreate ran before a React context existed.
    AsyncFunction("startService") { mode: String?, title: String?, body: String?, channelName: String?, channelDescription: String? ->
      registerNotificationReceiver()
      val context = appContext.reactContext ?: return@AsyncFunction null
      val intent = Intent(context, MonitorForegroundService::class.java).apply {
        // A null mode becomes "baby". The other extras are only put when non-null, so the intent
        // lacks those keys entirely.
        putExtra("mode", mode ?: "baby")
        title?.let { putExtra("title", it) }
        body?.let { putExtra("body", it) }
        channelName?.let { putExtra("channelName", it) }
        channelDescription?.let { putExtra("channelDescription", it) }
      }
      ContextCompat.startForegroundService(context, intent)
    }

    AsyncFunction("updateActions") { options: String? ->
      val context = appContext.reactContext ?: return@AsyncFunction null
      MonitorForegroundService.updateActions(context, options)
    }

    AsyncFunction("setBabyMonitoringActive") { active: Boolean, heading: String?, body: String? ->
      val context = appContext.reactContext ?: return@AsyncFunction null
      MonitorForegroundService.saveResumeState(
        context = context,
        wasMonitoring = active,
        resumeTitle = heading,
        resumeBody = body
      )
    }

    AsyncFunction("setCrashCopy") { title: String?, body: String?, restart: String?, channel: String? ->
      val context = appContext.reactContext ?: return@AsyncFunction null
      CrashNotifier.saveMessages(context, title, body, restart, channel)
    }

    AsyncFunction("stopService") {
      val context = appContext.reactContext ?: return@AsyncFunction null
      context.stopService(Intent(context, MonitorForegroundService::class.java))
    }
  }

  private fun registerNotificationReceiver() {
    if (receiverRegistered) return
    val context = appContext.reactContext ?: return
    // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
    ContextCompat.registerReceiver(
      context,
      notificationReceiver,
      IntentFilter(MonitorForegroundService.ACTION_NOTIFICATION_ACTION),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
    receiverRegistered = true
  }

  private fun unregisterNotificationReceiver() {
    if (!receiverRegistered) return
    val context = appContext.reactContext
    // Any exception from unregistering is swallowed, and the flag is cleared even when the context
    // is null and nothing was unregistered.
    try {
      context?.unregisterReceiver(notificationReceiver)
    } catch (_: Exception) {}
    receiverRegistered = false
  }

  // sendEvent throws while the React context is unavailable; the event is then only logged and
  // dropped.
  private fun sendEventSafely(eventName: String, body: Map<String, String>) {
    try {
      sendEvent(eventName, body)
    } catch (error: Throwable) {
      Log.w("MonitorService", "Dropped $eventName: React context unavailable", error)
    }
  }
}
