/*
 * Drives the host side end to end under Robolectric and prints each step. One activity shows a
 * CameraPreview, and an AppContext installs the monitor-service, picture-in-picture and
 * motion-detection modules, which are then called through call() as JS would call them. Android's
 * own part is done by hand between the calls: running a started service, delivering broadcasts and
 * reporting mode changes. The order matters. The service is started before its notification is
 * updated or tapped, and the crash copy is saved before the instance dies so the notice and the
 * overlay can show it.
 */
package example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import camera.CameraPreview
import com.facebook.react.bridge.ReactContext
import com.facebook.react.w_2
import expo.modules.kotlin.AppContext
import expo.modules.monitorservice.MonitorForegroundService
import expo.modules.monitorservice.MonitorHostPackage
import expo.modules.monitorservice.MonitorServiceModule
import app.pip.PipModule
import motiondetect.MotionDetectionModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part, under Robolectric: one activity with a camera preview, the three modules and
 * the MonitorHostPackage handler, each module's OnCreate and its first calls as JS makes them.
 * Run: mvn -B -ntp test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Test
  fun run() {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val preview = CameraPreview(activity).apply { picture = solid(Color.GRAY) }
    activity.setContentView(preview)
    // Robolectric's main looper is paused, so idle() runs everything queued on it; the same call
    // follows each later step whose effect is posted rather than run at once.
    shadowOf(Looper.getMainLooper()).idle()

    // Picture-in-picture calls need currentActivity, and with it null they return false, as
    // PipModuleTest shows.
    val reactContext = ReactContext(app).apply { currentActivity = activity }
    val appContext = AppContext(reactContext).apply { onEvent = { name, body -> println("  event $name $body") } }
    val reactHost = w_2(app, MonitorHostPackage().createReactNativeHostHandlers(app))
    reactHost.startInstance(reactContext)
    val monitor = appContext.install(MonitorServiceModule())
    val pip = appContext.install(PipModule())
    val motion = appContext.install(MotionDetectionModule())
    println("installed ${monitor.name}, ${pip.name}, ${motion.name}")

    // The arguments are mode, notification title and text; MonitorServiceTest shows that baby mode
    // asks for a camera and microphone foreground service.
    println("MonitorService.startService(\"baby\", \"Nursery\", \"Watching the crib\") -> " +
      monitor.call("startService", "baby", "Nursery", "Watching the crib"))
    // Android's part: the recorded start runs the service.
    val service = Robolectric.buildService(MonitorForegroundService::class.java, shadowOf(app).peekNextStartedService())
      .create().startCommand(0, 1)
    printNotifications()

    // This module takes its actions as one JSON string, while Pip takes a list of maps; the live
    // notification is rebuilt with one button per action.
    println("MonitorService.updateActions([mute, stop]) -> " +
      monitor.call("updateActions", """[{"id":"mute","title":"Mute","icon":"muted"},{"id":"stop","title":"Stop","icon":"stop"}]"""))
    printNotifications()
    println("tap on Mute")
    // Fires the first action's PendingIntent, the Mute button, as a tap would; idle() then
    // delivers it, so onMonitorServiceAction reaches onEvent.
    shadowOf(notifications).getNotification(4821).actions[0].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()

    println("MonitorService.setBabyMonitoringActive(true, \"Monitoring was on\", \"Tap to resume\") -> " +
      monitor.call("setBabyMonitoringActive", true, "Monitoring was on", "Tap to resume"))
    println("BOOT_COMPLETED")
    // While the flag from setBabyMonitoringActive is true, a boot broadcast posts a resume
    // notification under id 4822 that reopens the activity.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    printNotifications()

    // stopService only records a stop request, which is read back from the shadow; destroy() then
    // plays Android's part, and that releases the wake lock.
    println("MonitorService.stopService() -> " + monitor.call("stopService"))
    println("  stopped: " + shadowOf(app).nextStoppedService?.component?.shortClassName)
    service.destroy()
    printNotifications()

    println("MonitorService.setCrashCopy(\"Monitoring stopped\", \"The app closed.\", \"Restart\", \"Alerts\") -> " +
      monitor.call("setCrashCopy", "Monitoring stopped", "The app closed.", "Restart", "Alerts"))
    println("React instance dies")
    // Reporting the exception stops the foreground service and posts the crash notice with the
    // saved copy.
    reactHost.reportInstanceException(RuntimeException("JS engine crashed"))
    println("  stopped: " + shadowOf(app).nextStoppedService?.component?.shortClassName)
    printNotifications()
    println("React instance restarts")
    // Only when the instance starts again does the saved copy appear: an overlay, added as the
    // last child of the content view, holding the title, the text and a restart button.
    reactHost.startInstance(reactContext)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val overlay = content.getChildAt(content.childCount - 1) as ViewGroup
    // The restart Button is a TextView subclass, so the cast also prints its label.
    println("  overlay: " + (0 until overlay.childCount).joinToString(" | ") { (overlay.getChildAt(it) as TextView).text })

    // The device has picture-in-picture.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    println("Pip.isSupported() -> " + pip.call("isSupported"))
    // 1920 by 1080 is inside the allowed range, so the ratio is kept as given; PipModuleTest shows
    // sizes outside it being clamped.
    println("Pip.updatePipParams(1920, 1080, [mute]) -> " +
      pip.call("updatePipParams", 1920, 1080, listOf(mapOf("id" to "mute", "title" to "Mute", "icon" to "muted"))))
    println("Pip.enter() -> " + pip.call("enter") + ", in picture-in-picture: " + activity.isInPictureInPictureMode)
    println("the system reports the mode change")
    // Plays the system's report of the mode change; the module passes changes to JS as
    // onPipModeChanged.
    activity.onPictureInPictureModeChanged(true, Configuration())

    // Three seconds of an unchanging gray frame come first, so the detector sees a still picture
    // before any motion.
    println("MotionDetection.start() -> " + motion.call("start") + ", still picture for 3 s")
    Thread.sleep(3000)
    println("a square moves across the picture for 2 s")
    for (step in 0 until 20) {
      // Each frame is a fresh gray bitmap with a 32 by 32 square, drawn in the default black Paint
      // at y 40 to 72; at step 19 it spans x 114 to 146, still inside the 160-pixel width. Native
      // graphics mode is what makes this drawing change real pixels.
      preview.picture = solid(Color.GRAY).also { Canvas(it).drawRect(step * 6f, 40f, step * 6f + 32, 72f, Paint()) }
      Thread.sleep(100)
    }
    println("MotionDetection.stop() -> " + motion.call("stop"))
  }

  /**
   * Prints each active notification's id, channel, title, text and action titles; actions is null
   * when a notification has none, hence orEmpty.
   */
  private fun printNotifications() {
    for (n in shadowOf(notifications).activeNotifications) {
      val extras = n.notification.extras
      println("  notification ${n.id} [${n.notification.channelId}] " +
        "${extras.getString(Notification.EXTRA_TITLE)}: ${extras.getString(Notification.EXTRA_TEXT)}" +
        n.notification.actions.orEmpty().joinToString("") { " [${it.title}]" })
    }
  }

  /**
   * A 160 by 120 ARGB frame filled with one colour.
   */
  private fun solid(color: Int) = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
