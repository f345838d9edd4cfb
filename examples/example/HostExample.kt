package example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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
    activity.setContentView(CameraPreview(activity).apply { picture = solid(Color.GRAY) })
    shadowOf(Looper.getMainLooper()).idle()

    val reactContext = ReactContext(app).apply { currentActivity = activity }
    val appContext = AppContext(reactContext).apply { onEvent = { name, body -> println("  event $name $body") } }
    val reactHost = w_2(app, MonitorHostPackage().createReactNativeHostHandlers(app))
    reactHost.startInstance(reactContext)
    val monitor = appContext.install(MonitorServiceModule())
    val pip = appContext.install(PipModule())
    val motion = appContext.install(MotionDetectionModule())
    println("installed ${monitor.name}, ${pip.name}, ${motion.name}")

    println("MonitorService.startService(\"baby\", \"Nursery\", \"Watching the crib\") -> " +
      monitor.call("startService", "baby", "Nursery", "Watching the crib"))
    // Android's part: the recorded start runs the service.
    val service = Robolectric.buildService(MonitorForegroundService::class.java, shadowOf(app).peekNextStartedService())
      .create().startCommand(0, 1)
    printNotifications()

    println("MonitorService.updateActions([mute, stop]) -> " +
      monitor.call("updateActions", """[{"id":"mute","title":"Mute","icon":"muted"},{"id":"stop","title":"Stop","icon":"stop"}]"""))
    printNotifications()
    println("tap on Mute")
    shadowOf(notifications).getNotification(4821).actions[0].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()

    println("MonitorService.setBabyMonitoringActive(true, \"Monitoring was on\", \"Tap to resume\") -> " +
      monitor.call("setBabyMonitoringActive", true, "Monitoring was on", "Tap to resume"))
    println("BOOT_COMPLETED")
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    printNotifications()

    println("MonitorService.stopService() -> " + monitor.call("stopService"))
    println("  stopped: " + shadowOf(app).nextStoppedService?.component?.shortClassName)
    service.destroy()
    printNotifications()

    println("MonitorService.setCrashCopy(\"Monitoring stopped\", \"The app closed.\", \"Restart\", \"Alerts\") -> " +
      monitor.call("setCrashCopy", "Monitoring stopped", "The app closed.", "Restart", "Alerts"))
    println("React instance dies")
    reactHost.reportInstanceException(RuntimeException("JS engine crashed"))
    println("  stopped: " + shadowOf(app).nextStoppedService?.component?.shortClassName)
    printNotifications()
    println("React instance restarts")
    reactHost.startInstance(reactContext)
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val overlay = content.getChildAt(content.childCount - 1) as ViewGroup
    println("  overlay: " + (0 until overlay.childCount).joinToString(" | ") { (overlay.getChildAt(it) as TextView).text })

    println("Pip.isSupported() -> " + pip.call("isSupported"))

    println("MotionDetection.start() -> " + motion.call("start"))
    Thread.sleep(1000)
    println("MotionDetection.stop() -> " + motion.call("stop"))
  }

  private fun printNotifications() {
    for (n in shadowOf(notifications).activeNotifications) {
      val extras = n.notification.extras
      println("  notification ${n.id} [${n.notification.channelId}] " +
        "${extras.getString(Notification.EXTRA_TITLE)}: ${extras.getString(Notification.EXTRA_TEXT)}" +
        n.notification.actions.orEmpty().joinToString("") { " [${it.title}]" })
    }
  }

  private fun solid(color: Int) = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
