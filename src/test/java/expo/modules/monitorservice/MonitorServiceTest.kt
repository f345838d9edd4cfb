/*
 * Tests the monitor service module with Robolectric. Calls go through call() as from JS, the
 * service start the module records is then run by hand, and the checks read notifications,
 * channels, wake locks and recorded stops from Robolectric's shadows. The MonitorHostPackage
 * handlers are tested by starting and crashing a React instance, and boot broadcasts are tested
 * through the flag that setBabyMonitoringActive sets. The events sent to JS are collected in
 * order.
 */
package expo.modules.monitorservice

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.ReactContext
import com.facebook.react.w_2
import expo.modules.kotlin.AppContext
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val reactContext = ReactContext(app)
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val appContext = AppContext(reactContext).apply { onEvent = { name, body -> events += name to body } }
  private val module = appContext.install(MonitorServiceModule())

  /** Android's part of a start: runs the service that the module asked for. */
  private fun runStartedService(): ServiceController<MonitorForegroundService> =
    Robolectric.buildService(MonitorForegroundService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
  private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)

  @Test
  fun startServiceRunsInTheForegroundWithAWakeLock() {
    // The arguments are mode, title, text, channel name and channel description; baby mode asks
    // for a camera and microphone foreground service.
    module.call("startService", "baby", "Nursery", "Watching", "Monitor", "Keeps watching")
    val service = runStartedService().get()

    val shadow = shadowOf(service)
    // The ongoing notification is posted under id 4821, the same id that updateActions later
    // rebuilds in place.
    assertEquals(4821, shadow.lastForegroundNotificationId)
    val notification = shadow.lastForegroundNotification
    assertEquals("bebamon_monitoring", notification.channelId)
    assertEquals("Nursery", notification.title())
    assertEquals("Watching", notification.text())
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val channel = notifications.getNotificationChannel("bebamon_monitoring")
    assertEquals("Monitor", channel.name)
    assertEquals("Keeps watching", channel.description)
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      service.foregroundServiceType
    )
    // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    assertEquals(PowerManager.PARTIAL_WAKE_LOCK, ReflectionHelpers.getField<Int>(wakeLock, "mFlags"))
  }

  @Test
  fun parentModeWithoutTextsUsesMediaPlaybackAndTheDefaults() {
    // With only the mode given, the title and text fall back to defaults, and parent mode asks for
    // media playback instead.
    module.call("startService", "parent")
    val service = runStartedService().get()

    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Nestwatch", notification.title())
    assertEquals("Monitoring", notification.text())
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.foregroundServiceType)
  }

  @Test
  fun stopServiceStopsItAndReleasesTheWakeLock() {
    module.call("startService", "baby")
    val controller = runStartedService()

    // stopService only records a stop request; the wake lock is released when destroy() runs the
    // service's teardown.
    module.call("stopService")
    assertEquals(MonitorForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    controller.destroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun updateActionsRebuildsTheLiveNotificationAndTapsReachJs() {
    module.call("startService", "baby", "Nursery", "Watching")
    runStartedService()

    // A blank id drops its entry and a missing title falls back to the id, leaving Mute and stop;
    // the title and text from the start survive the rebuild.
    module.call("updateActions", """[{"id":"mute","title":"Mute","icon":"muted"},{"id":" "},{"id":"stop"}]""")
    val rebuilt = shadowOf(notifications).getNotification(4821)
    assertEquals("Nursery", rebuilt.title())
    assertEquals(listOf("Mute", "stop"), rebuilt.actions.map { it.title.toString() })

    rebuilt.actions[0].actionIntent.send()
    idle()
    assertEquals(listOf("onMonitorServiceAction" to mapOf("action" to "mute")), events)

    // Text that fails to parse leaves the notification with no actions at all, not with the
    // previous ones.
    module.call("updateActions", "[{")
    assertNull(shadowOf(notifications).getNotification(4821).actions)
  }

  @Test
  fun bootAfterActiveMonitoringOffersToResume() {
    // Each of the three boot actions must produce the resume notice; cancelAll runs first so that
    // no round can pass on the previous round's notice.
    for (action in listOf(
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_LOCKED_BOOT_COMPLETED,
      "android.intent.action.QUICKBOOT_POWERON"
    )) {
      notifications.cancelAll()
      module.call("setBabyMonitoringActive", true, "Resume?", "Tap to go on")
      app.sendBroadcast(Intent(action))
      idle()

      val resume = shadowOf(notifications).getNotification(4822)
      assertEquals(action, "bebamon_boot_resume", resume.channelId)
      assertEquals("Resume?", resume.title())
      assertEquals("Tap to go on", resume.text())
      // A tap opens the host activity with the resume extra set to true.
      val tap = shadowOf(resume.contentIntent).savedIntent
      assertTrue(tap.getBooleanExtra("expo.modules.monitorservice.RESUME_BABY", false))
      assertEquals(ComponentActivity::class.java.name, tap.component?.className)
    }

    notifications.cancelAll()
    // With the flag off, a boot posts nothing.
    module.call("setBabyMonitoringActive", false, null, null)
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())
  }

  @Test
  fun instanceDeathStopsMonitoringAndTheOverlayRestartsTheApp() {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    reactContext.currentActivity = activity
    val reactHost = w_2(app, MonitorHostPackage().createReactNativeHostHandlers(app))
    reactHost.startInstance(reactContext)
    module.call("setCrashCopy", "Stopped", "It crashed", "Start again", "Crash notices")

    // Instance death stops the service and posts the notice under 4822, the id the boot notice
    // also uses, on a channel of its own named by the saved copy.
    reactHost.reportInstanceException(RuntimeException("JS died"))
    assertEquals(MonitorForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    val notice = shadowOf(notifications).getNotification(4822)
    assertEquals("bebamon_monitor_stopped", notice.channelId)
    assertEquals("Stopped", notice.title())
    assertEquals("It crashed", notice.text())
    assertEquals("Crash notices", notifications.getNotificationChannel("bebamon_monitor_stopped").name)

    // The overlay appears only once an instance starts again, as the last child of the content
    // view.
    reactHost.startInstance(reactContext)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val overlay = content.getChildAt(content.childCount - 1) as ViewGroup
    assertEquals("Stopped", (overlay.getChildAt(0) as TextView).text)
    assertEquals("It crashed", (overlay.getChildAt(1) as TextView).text)
    val restart = overlay.getChildAt(2) as Button
    assertEquals("Start again", restart.text)

    // The restart button starts the activity in a fresh task, finishes it and exits the process;
    // the exit is trapped so that the test can keep checking.
    assertThrows(ExitTrapped::class.java) { trappingExit { restart.performClick() } }
    val relaunch = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.flags)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun instanceDeathWithoutSavedCopyUsesTheEnglishTexts() {
    // Without setCrashCopy the notice uses built-in English texts.
    w_2(app, MonitorHostPackage().createReactNativeHostHandlers(app))
      .reportInstanceException(RuntimeException("JS died"))

    val notice = shadowOf(notifications).getNotification(4822)
    assertEquals("Monitoring stopped", notice.title())
    assertEquals(
      "The app ran into a problem and stopped monitoring. Restart it to continue.",
      notice.text()
    )
  }

  @Test
  fun callsWithoutAReactContextResolveNullAndStartNothing() {
    // Without a React context startService resolves null, and no service start is recorded.
    val detached = AppContext(null).install(MonitorServiceModule())

    assertNull(detached.call("startService", "baby", "Nursery"))
    assertNull(shadowOf(app).nextStartedService)
  }

  /**
   * Its own SecurityException subclass, so a trapped exit is told apart from any other security
   * failure.
   */
  private class ExitTrapped : SecurityException()

  /** Runs [block] with Runtime.exit turned into [ExitTrapped], so the test JVM lives on. */
  @Suppress("DEPRECATION")
  private fun trappingExit(block: () -> Unit) {
    /**
     * The old manager is kept and put back in finally, even if block throws.
     */
    val previous = System.getSecurityManager()
    System.setSecurityManager(object : SecurityManager() {
      // Allows every other check, including the later setSecurityManager call that restores the
      // old manager.
      override fun checkPermission(perm: Permission) {}
      // Runtime.exit consults checkExit first, so throwing here stops the exit before the JVM
      // halts.
      override fun checkExit(status: Int) = throw ExitTrapped()
    })
    try {
      block()
    } finally {
      System.setSecurityManager(previous)
    }
  }
}
