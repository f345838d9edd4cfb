/*
 * Tests the picture-in-picture module against a Robolectric activity that records the params it is
 * given. Calls go through call() as they would from JS. The module keeps the size and actions from
 * updatePipParams and reuses them in enter and setAutoEnter, and every call needs the React
 * context's current activity. The events the module emits are collected in order.
 */
package app.pip

import android.app.Application
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.util.Rational
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipModuleTest {
  /** The host's activity, recording the params it is given (nothing on Robolectric keeps them). */
  class HostActivity : ComponentActivity() {
    /**
     * Holds the last params passed to either set or enter; the tests clear it to prove that enter
     * sends them again.
     */
    var params: PictureInPictureParams? = null

    override fun setPictureInPictureParams(params: PictureInPictureParams) {
      this.params = params
      super.setPictureInPictureParams(params)
    }

    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
      this.params = params
      return super.enterPictureInPictureMode(params)
    }
  }

  private val app: Application = RuntimeEnvironment.getApplication()
  private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
  private val activity = controller.get()
  private val reactContext = ReactContext(app).apply { currentActivity = activity }
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val pip = AppContext(reactContext).apply { onEvent = { name, body -> events += name to body } }
    .install(PipModule())

  /**
   * Covers the filtering cases: a normal action, a blank id, which is dropped, and an empty title,
   * which falls back to the id.
   */
  private val actions = listOf(
    mapOf("id" to "mute", "title" to "Mute", "icon" to "muted"),
    mapOf("id" to " ", "title" to "Blank", "icon" to "stop"),
    mapOf("id" to "stop", "title" to "", "icon" to "stop")
  )

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun isSupportedNeedsAReactContextAndTheFeature() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    assertEquals(true, pip.call("isSupported"))
    // AppContext(null) has no React context, so isSupported is false even though the feature is
    // present.
    assertEquals(false, AppContext(null).install(PipModule()).call("isSupported"))

    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
    assertEquals(false, pip.call("isSupported"))
  }

  @Test
  fun paramsAndEnterUseTheStoredSizeAndActions() {
    assertEquals(true, pip.call("updatePipParams", 1000, 3000, actions))
    // 1000 by 3000 is 0.33, below the lowest ratio accepted, so it is raised to 43/100; only two
    // of the three actions survive.
    assertEquals(Rational(43, 100), activity.params!!.aspectRatio)
    assertEquals(listOf("Mute", "stop"), activity.params!!.actions.map { it.title.toString() })

    assertEquals(true, pip.call("setAutoEnter", true))
    assertTrue(activity.params!!.isAutoEnterEnabled)

    // Cleared so that the assertions below see only what enter sends.
    activity.params = null
    assertEquals(true, pip.call("enter"))
    assertTrue(activity.isInPictureInPictureMode)
    assertEquals(Rational(43, 100), activity.params!!.aspectRatio)
    assertEquals(2, activity.params!!.actions.size)

    // Without a current activity every call returns false instead of acting.
    reactContext.currentActivity = null
    assertEquals(false, pip.call("enter"))
    assertEquals(false, pip.call("setAutoEnter", false))
    assertEquals(false, pip.call("updatePipParams", 16, 9, emptyList<Any>()))
  }

  @Test
  fun aspectRatioIsClampedAndAnEmptySizeIsWide() {
    // 4000 by 1000 is 4.0 and is cut to 235/100; 1920 by 1080 is in range and kept as given; a
    // zero side falls back to 16/9.
    for ((size, ratio) in listOf(
      (4000 to 1000) to Rational(235, 100),
      (1920 to 1080) to Rational(1920, 1080),
      (0 to 500) to Rational(16, 9)
    )) {
      pip.call("updatePipParams", size.first, size.second, emptyList<Any>())
      assertEquals("$size", ratio, activity.params!!.aspectRatio)
    }
  }

  @Test
  fun modeChangesAndActionTapsReachJsUntilTheActivityIsDestroyed() {
    pip.call("updatePipParams", 16, 9, actions)

    // The repeated true is reported only once, because only changes reach JS; the tap, delivered
    // by idle(), comes last as onPipAction with the action's id.
    activity.onPictureInPictureModeChanged(true, Configuration())
    activity.onPictureInPictureModeChanged(true, Configuration())
    activity.onPictureInPictureModeChanged(false, Configuration())
    activity.params!!.actions[0].actionIntent.send()
    idle()
    assertEquals(
      listOf(
        "onPipModeChanged" to mapOf("isInPipMode" to true),
        "onPipModeChanged" to mapOf("isInPipMode" to false),
        "onPipAction" to mapOf("action" to "mute")
      ),
      events
    )

    val stop = activity.params!!.actions[1].actionIntent
    // After destroy, neither a tap on the saved stop intent nor a mode change adds an event, so
    // the count stays at three.
    controller.destroy()
    stop.send()
    activity.onPictureInPictureModeChanged(true, Configuration())
    idle()
    assertEquals(3, events.size)
  }
}
