/*
 * Drives the motion detection module in a Robolectric activity whose content is a camera preview
 * showing bitmaps the test draws, and checks the events the module sends. The module is installed
 * into an AppContext whose onEvent pushes every event onto a queue. await drains that queue while
 * swapping the preview's picture, so a test changes the scene while it waits. Functions are called
 * by name, and stop runs again after every test. Timing is real, so waits and timeouts are sized
 * against the frame period, the warm-up and the settle time.
 */
package motiondetect

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import camera.CameraPreview
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Real time: frames every 300 ms, a 2.5 s warm-up and a 1.5 s settle after each reset. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MotionDetectionModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  private val preview = CameraPreview(activity)
  /**
   * Every event the module sends arrives here in order, as (name, body), through the onEvent set
   * on the AppContext below; polling removes what it reads.
   */
  private val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
  /**
   * Setting currentActivity is what lets AppContext.currentActivity, which reads it through the
   * React context, return this activity whose content the tests swap.
   */
  private val appContext = AppContext(ReactContext(app).apply { currentActivity = activity })
    .apply { onEvent = { name, body -> events += name to body } }
  /**
   * install binds the module to this AppContext and runs its OnCreate; the returned definition is
   * how call reaches the module's functions by name.
   */
  private val motion = appContext.install(MotionDetectionModule())

  @After
  fun stop() {
    // Each test starts sampling, so it is stopped here whatever the test's outcome.
    motion.call("stop")
  }

  private fun showPreview(picture: Bitmap) {
    preview.picture = picture
    activity.setContentView(preview)
    // Running the main looper's pending work lays out and draws the new content before the test
    // goes on.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Every picture is 160x120, or 19200 pixels, filled with the background; draw gets a black Paint
   * to paint shapes over it.
   */
  private fun picture(background: Int, draw: Canvas.(Paint) -> Unit = {}) =
    Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply {
      eraseColor(background)
      Canvas(this).draw(Paint().apply { color = Color.BLACK })
    }

  /** Waits for an event that [match]es, changing the preview's picture every 100 ms meanwhile. */
  private fun await(
    timeoutMs: Long,
    frame: ((step: Int) -> Bitmap)? = null,
    match: (String, Map<String, Any?>) -> Boolean
  ): Map<String, Any?>? {
    // The loop ends only on a match or at the deadline. Each pass first swaps in the next picture,
    // if any, then waits up to 100 ms for an event, so the picture changes every 100 ms or on each
    // event, whichever is sooner, and events that don't match are dropped.
    val end = System.currentTimeMillis() + timeoutMs
    var step = 0
    while (System.currentTimeMillis() < end) {
      frame?.let { preview.picture = it(step++) }
      val (name, body) = events.poll(100, TimeUnit.MILLISECONDS) ?: continue
      if (match(name, body)) return body
    }
    return null
  }

  /**
   * Matches any sample whatever its body; passed as a function reference for match.
   */
  private fun sample(name: String, body: Map<String, Any?>) = name == "onMotionSample"

  /** A 32x32 square moving 8 px a step across the frame. */
  private fun moving(background: Int) = { step: Int ->
    picture(background) { paint -> val x = (step * 8 % 128).toFloat(); drawRect(x, 40f, x + 32, 72f, paint) }
  }

  @Test
  fun stillFramesAreQuietSceneChangesResetAndMovementIsDetected() {
    showPreview(picture(Color.GRAY))
    motion.call("start")
    // The first sample after start, with a still gray picture, must report the camera available
    // and no motion.
    val still = await(2000, match = ::sample)!!
    assertEquals(true, still["available"])
    assertEquals(false, still["isMotionActive"])

    // Waits past the warm-up so that the next change is judged; samples sent meanwhile stay
    // queued, and the next await drops them.
    Thread.sleep(2600)
    // Turning the whole picture from gray to white must come as a sample flagged sceneChange.
    val scene = await(2000, { picture(Color.WHITE) }) { name, body -> sample(name, body) && body["sceneChange"] == true }
    assertNotNull(scene)
    // Only events still queued after the matched sample are seen here, since await has removed the
    // earlier ones.
    assertTrue(events.none { it.first == "onMotionDetected" })

    var active = false
    // The 6000 ms timeout also covers the settle after the scene reset; any sample showing
    // isMotionActive before onMotionDetected sets active.
    val detected = await(6000, moving(Color.WHITE)) { name, body ->
      if (name == "onMotionSample" && body["isMotionActive"] == true) active = true
      name == "onMotionDetected"
    }!!
    assertTrue(active)
    // For scale, the square covers 1024 of the 19200 pixels, about 5.3% of the frame.
    assertTrue((detected["intensity"] as Int) > 0)
    assertTrue((detected["changedPercent"] as Double) in 0.5..40.0)
    assertTrue((detected["blocksChanged"] as Int) >= 2)
  }

  @Test
  fun withoutACameraSurfaceTheModuleReportsItUnavailable() {
    activity.setContentView(FrameLayout(activity))
    motion.call("start")

    val unavailable = await(2000, match = ::sample)!!
    assertEquals(false, unavailable["available"])
    assertEquals("no_camera_surface", unavailable["unavailableReason"])
  }

  @Test
  fun stopEndsTheSamplesAndStartBeginsAfresh() {
    showPreview(picture(Color.GRAY))
    motion.call("start")
    assertNotNull(await(2000, match = ::sample))

    motion.call("stop")
    // Clearing drops samples queued before stop, so only a sample sent after it could satisfy the
    // next await.
    events.clear()
    // 900 ms spans three 300 ms frame periods with no sample.
    assertNull(await(900, match = ::sample))

    motion.call("start")
    assertEquals(true, await(2000, match = ::sample)!!["available"])
  }

  @Test
  fun stopReturnsOnlyOnceTheFrameInAnalysisIsDone() {
    val inAnalysis = CountDownLatch(1)
    val busy = AtomicBoolean()
    // Events reach JS slowly here, so the frame whose sample is being sent stays in analysis.
    appContext.onEvent = { _, _ -> busy.set(true); inAnalysis.countDown(); Thread.sleep(500); busy.set(false) }
    showPreview(picture(Color.GRAY))
    motion.call("start")
    // Waits until the first event delivery has begun, so that stop is called while a frame is in
    // analysis.
    assertTrue(inAnalysis.await(2, TimeUnit.SECONDS))

    motion.call("stop")
    // busy is false here only if stop waited for the 500 ms delivery in progress to end.
    assertFalse(busy.get())
  }

  @Test
  fun aSmallChangeCountsAsMotionAtHighSensitivityOnly() {
    // A 16x4 bar over two neighbouring blocks whose shade changes every step: under 1% of the frame.
    val flicker = { step: Int ->
      picture(Color.GRAY) { paint -> paint.color = Color.rgb(step * 37 % 256, 0, 0); drawRect(80f, 58f, 96f, 62f, paint) }
    }
    // The bar covers 64 of 19200 pixels, about 0.33%; its red value steps by 37 and wraps at 256,
    // so step 7 gives 3.
    showPreview(picture(Color.GRAY))
    // Sensitivity is set here before start; high is set later while sampling runs.
    motion.call("setSensitivity", "low")
    motion.call("start")

    // 4500 ms covers the 2.5 s warm-up and then several 300 ms frames of flicker, none of which
    // may count as motion at low sensitivity.
    assertNull(await(4500, flicker) { name, _ -> name == "onMotionDetected" })

    motion.call("setSensitivity", "high")
    assertNotNull(await(3000, flicker) { name, _ -> name == "onMotionDetected" })
  }
}
