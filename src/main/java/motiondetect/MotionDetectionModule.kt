package motiondetect

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.ViewGroup

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Expo module for camera motion detection via pixel-diff analysis.
 *
 * Every 300 ms a frame is copied from the first visible SurfaceView using PixelCopy
 * into a 160×120 bitmap, converted to grayscale, blurred (3×3 box blur), and compared
 * against the previous frame and a slowly-adapting reference frame. Motion is measured
 * as the percentage of changed pixels.
 *
 * **Adaptive noise floor via per-block baseline tracking:**
 * Each tick the median 8×8 block diff sum (per pixel) is recorded in a history of up to
 * 60 samples. Once 5 samples exist, the baseline is the 75th percentile of that history,
 * clamped to [0.5, 16]. The per-pixel threshold self-calibrates to the noise floor via scaling:
 *   `pixelThreshold = clamp(round(baseline × THRESHOLD_SCALE), 6, 48)`
 *
 * THRESHOLD_SCALE is user-configurable via setSensitivity:
 *   - low (4.5): fewer false triggers, only strong motion detected
 *   - medium (4.0): balanced
 *   - high (3.2): more sensitive, detects subtle movement
 *
 * The min block threshold is also user-configurable:
 *   - low (3 blocks): less sensitive to noise, requires larger movement area
 *   - medium (2 blocks): balanced
 *   - high (2 blocks, lower change %): more sensitive, triggers on smaller movements
 *
 * Two baselines:
 * - **Fast:** diff against the previous frame.
 * - **Slow reference:** diff against a reference frame that is nudged 10% toward
 *   the current frame on every tick.
 *
 * Detection decision:
 *   changedPct > motionChangeThreshold (user-configurable, default 0.5) on at least one baseline,
 *   AND the changed blocks form a cluster (contain 2+ adjacent blocks),
 *   must hold for 2 consecutive ticks.
 *
 * The cluster requirement ignores changes scattered across the frame; only changes
 * containing adjacent changed blocks count as motion.
 *
 * Per-block baselines are updated on every analyzed frame, also during the settle period
 * after a reference reset, regardless of whether motion is reported as active.
 *
 * Readiness: at least 5 baseline samples, 2.5s warm-up after start, and a 1.5s settle
 * period after each reference reset.
 */
class MotionDetectionModule : Module() {
  companion object {
    // --- Constants ---
    private const val FRAME_INTERVAL_MS = 300L
    private const val WARMUP_MS = 2500L

    // Analysis resolution
    private const val ANALYSIS_W = 160
    private const val ANALYSIS_H = 120
    private const val BLOCK_SIZE = 8
    /**
     * Analysis size must divide evenly by BLOCK_SIZE, or the edge pixels would never be diffed.
     */
    private const val BLOCKS_X = ANALYSIS_W / BLOCK_SIZE   // 20
    private const val BLOCKS_Y = ANALYSIS_H / BLOCK_SIZE   // 15
    private const val TOTAL_BLOCKS = BLOCKS_X * BLOCKS_Y    // 300

    // Default change % threshold (user-configurable via setSensitivity)
    private const val DEFAULT_CHANGE_THRESHOLD = 0.5

    // Per-pixel threshold: scaled from per-block baselines.
    // THRESHOLD_SCALE is user-configurable via setSensitivity:
    //   low (4.5): fewer false triggers, only strong motion
    //   medium (4.0): balanced
    //   high (3.2): more sensitive, detects subtle movement
    private const val MIN_PIXEL_THRESHOLD = 6
    private const val MAX_PIXEL_THRESHOLD = 48
    private const val BLOCK_HISTORY_SIZE = 60
    private const val BLOCK_MIN_SAMPLES = 5
  }

  // --- State ---
  private var analysisThread: HandlerThread? = null
  private var analysisHandler: Handler? = null
  private var sampleTimer: Timer? = null
  private var previousFrame: IntArray? = null
  private var referenceFrame: IntArray? = null

  // Double baseline state
  private var fastBaseline = 6.0
  private var slowBaseline = 6.0
  private val fastHistory = ArrayList<Double>()
  private val slowHistory = ArrayList<Double>()
  private var consecutiveMotionCount = 0
  private var lastEventTime = 0L
  private var warmupUntil = 0L
  private var settleUntil = 0L
  // Availability state
  private var unavailable = false
  private var failureCount = 0
  private var canLogUnavailable = true
  private var lastWarningTime = 0L

  // User-tunable detection parameters (set via setSensitivity)
  private var thresholdScale = 4.0        // pixel threshold = blockBaseline × thresholdScale
  /**
   * Counts flagged blocks anywhere in the frame; adjacency is checked separately in
   * hasClusterPair.
   */
  private var minBlocks = 2               // minimum changed blocks in cluster to count as motion
  private var motionChangeThreshold = DEFAULT_CHANGE_THRESHOLD

  // --- Frame analysis ---

  private fun analyzeFrame(bmp: Bitmap) {
    val w = ANALYSIS_W
    val h = ANALYSIS_H
    val pixels = IntArray(w * h)
    // A stride of w works only because the bitmap is created at exactly ANALYSIS_W × ANALYSIS_H.
    bmp.getPixels(pixels, 0, w, 0, 0, w, h)
    // The pixels are already copied out, and nothing else holds this bitmap, so it is freed here.
    bmp.recycle()

    // A successful frame clears the failure streak, so only three failures in a row mark the
    // module unavailable.
    failureCount = 0
    canLogUnavailable = true

    // Grayscale: (R*77 + G*150 + B*29) / 256 — integer-only luma
    val gray = IntArray(w * h)
    for (i in gray.indices) {
      val rgb = pixels[i]
      // The weights sum to 256, so white (255,255,255) maps to 255 and gray stays within 0..255.
      gray[i] = (((rgb shr 16) and 0xFF) * 77 + ((rgb shr 8) and 0xFF) * 150 + (rgb and 0xFF) * 29) shr 8
    }

    // Box blur (3×3) to suppress sensor noise
    val cur = boxBlur(gray, w, h)
    val totalPixels = cur.size.toDouble()
    val now = System.currentTimeMillis()

    val prev = previousFrame
    val ref = referenceFrame

    // The first frame, or the first after unavailability, only seeds the references and starts the
    // settle window.
    if (prev == null || ref == null || prev.size != cur.size || unavailable) {
      resetReference(cur, now)
      return
    }

    // Two-threshold diff pass for separate per-block baselines
    val fastThreshold = computePixelThreshold(fastBaseline)
    val slowThreshold = computePixelThreshold(slowBaseline)
    val fastBlock = computeBlockDiff(cur, prev, fastThreshold)
    // A copy, so previousFrame never aliases cur; the slow diff below still reads cur unchanged.
    previousFrame = cur.copyOf()
    val slowBlock = computeBlockDiff(cur, ref, slowThreshold)
    // 160×120 = 19200 pixels, so 96 changed pixels give 0.5%.
    val fastChangedPct = fastBlock.changedPixels / totalPixels * 100.0
    val slowChangedPct = slowBlock.changedPixels / totalPixels * 100.0

    // Max change % from either baseline — used for intensity and display
    val changedPct = maxOf(fastChangedPct, slowChangedPct)
    // This may come from a different baseline than changedPct; each is the maximum on its own.
    val changedBlocks = maxOf(fastBlock.changedBlocks, slowBlock.changedBlocks)

    // Scene-change detection: more than 40% of the pixels changed.
    val isSceneChange = changedPct > 40.0

    // 40% of 19200 is 7680 changed pixels. The frame counts as a new view, not motion.
    if (isSceneChange) {
      // Scene change: reset both reference frames to the current frame.
      resetReference(cur, now)
      Log.d("MotionDetect", String.format(
        "Scene change ignored: changed=%.1f%% blocks=%d", changedPct, changedBlocks))
      emitEvent("onMotionSample", mapOf(
        "motionLevel" to 0.0,
        "isMotionActive" to false,
        "available" to true,
        "sceneChange" to true,
        "blocksChanged" to changedBlocks,
        "timestamp" to now,
      ))
      return
    }

    // Nudge reference toward current frame by 10% (at least 1 level per pixel)
    for (i in ref.indices) {
      val d = cur[i] - ref[i]
      // Truncation toward zero: d=15 gives +1, d=50 gives +5, d=-25 gives -2. Differences of 2 or
      // less are left alone.
      if (abs(d) > 2) ref[i] = ref[i] + ((d * 0.1).toInt().let { if (d > 0) maxOf(1, it) else minOf(-1, it) })
    }

    // Cluster check on both diffs
    val hasClusteredChanges = isSignificantChange(fastBlock) || isSignificantChange(slowBlock)

    // Block-level: update per-block baselines on every analyzed frame.  This is the
    // adaptive noise floor — background brightness fluctuations are captured even
    // when motion is active.
    fastBaseline = updateBaseline(fastHistory, fastBlock.blockSums, fastBaseline)
    slowBaseline = updateBaseline(slowHistory, slowBlock.blockSums, slowBaseline)

    // Readiness gate: enough baseline samples, warm-up elapsed and settle window over
    val blockReady = fastHistory.size >= BLOCK_MIN_SAMPLES && now >= warmupUntil && now >= settleUntil

    // Double-baseline detection: fire when EITHER baseline detects motion.
    // changedPct > motionChangeThreshold (default 0.5, user-configurable) is the primary guard —
    // sub-threshold frames reset the consecutive counter.
    val rawMotion = hasClusteredChanges && changedPct > motionChangeThreshold

    // Require two consecutive motion ticks before marking active,
    // suppressing single-frame noise spikes.
    consecutiveMotionCount = if (rawMotion) consecutiveMotionCount + 1 else 0
    // Gates isMotionActive in the sample event; shouldFireEvent gates onMotionDetected.
    val activeMotion = consecutiveMotionCount >= 2
    val shouldFireEvent = consecutiveMotionCount >= 2

    // motionLevel: change % scaled to 0..1 (10% or more = 1.0)
    val motionLevel = kotlin.math.max(0.0, kotlin.math.min(1.0, changedPct / 10.0))

    // isMotionActive: requires blockReady.  The baselines were already updated
    // above, so even when inactive they keep adapting.
    val active = activeMotion && blockReady

    // Log every analysis tick for debugging
    Log.d("MotionDetect", String.format(
      "fast=%.2f%%/%db slow=%.2f%%/%db thr=%d/%d base=%.2f/%.2f cluster=%s motion=%s c=%d ready=%s",
      fastChangedPct, fastBlock.changedBlocks,
      slowChangedPct, slowBlock.changedBlocks,
      fastThreshold, slowThreshold,
      fastBaseline, slowBaseline,
      hasClusteredChanges, rawMotion, consecutiveMotionCount, blockReady))

    // Sent on every analyzed frame, also before readiness, with isMotionActive kept false until
    // ready.
    emitEvent("onMotionSample", mapOf(
      "motionLevel" to motionLevel,
      "isMotionActive" to active,
      "available" to true,
      "sceneChange" to false,
      "blocksChanged" to changedBlocks,
      "timestamp" to now,
    ))

    // At most one detection event per 10 seconds
    if (shouldFireEvent && blockReady && now > lastEventTime) {
      // Holds the earliest time the next event may fire, not the time of the last event.
      lastEventTime = now + 10_000  // 10s debounce
      // After an event, two new consecutive motion ticks are needed before the next one.
      consecutiveMotionCount = 0
      emitEvent("onMotionDetected", mapOf(
        "intensity" to kotlin.math.min(10, kotlin.math.round(motionLevel * 10).toInt()),
        "changedPercent" to changedPct,
        "blocksChanged" to changedBlocks,
        "sceneChange" to false,
        "timestamp" to now,
      ))
    }
  }

  // Simple 3×3 box blur to suppress sensor noise
  private fun boxBlur(src: IntArray, w: Int, h: Int): IntArray {
    val dst = IntArray(w * h)
    for (y in 0 until h) {
      val ym1 = if (y > 0) y - 1 else 0
      val yp1 = if (y < h - 1) y + 1 else h - 1
      for (x in 0 until w) {
        val xm1 = if (x > 0) x - 1 else 0
        val xp1 = if (x < w - 1) x + 1 else w - 1
        // Edge neighbours are clamped to the border pixel. The sum of 9 values is at most 2295,
        // and /9 truncates.
        dst[y * w + x] = (
          src[ym1 * w + xm1] + src[ym1 * w + x] + src[ym1 * w + xp1] +
          src[y * w + xm1]   + src[y * w + x]   + src[y * w + xp1] +
          src[yp1 * w + xm1] + src[yp1 * w + x] + src[yp1 * w + xp1]
        ) / 9
      }
    }
    return dst
  }

  // --- Camera frame capture via SurfaceView ---

  private fun captureFrame() {
    // Runs on the Timer thread. Any failure while walking views stops analysis entirely via
    // resetState.
    val surfaceView: SurfaceView? = try {
      findSurfaceView()
    } catch (e: Throwable) {
      Log.w("MotionDetect", "Frame capture skipped: no usable surface", e)
      reportUnavailable("no_camera_surface", immediate = true)
      resetState()
      return
    }

    // Null once resetState has run, so a tick already in flight after stop does nothing.
    val handler = analysisHandler ?: return

    if (surfaceView == null) {
      // Posted so the failure counters are updated on the analysis thread, where analyzeFrame also
      // changes them.
      handler.post {
        reportUnavailable("no_camera_surface")
      }
      return
    }

    val bmp = Bitmap.createBitmap(ANALYSIS_W, ANALYSIS_H, Bitmap.Config.ARGB_8888)
    try {
      PixelCopy.request(
        surfaceView, bmp,
        { result ->
          if (result == PixelCopy.SUCCESS) {
            // Ownership of bmp passes to analyzeFrame, which recycles it.
            handler.post {
              analyzeFrame(bmp)
            }
          } else {
            bmp.recycle()
            reportUnavailable("frame_copy_failed_$result")
          }
        },
        handler,
      )
    } catch (e: Exception) {
      // On this path the bitmap never reaches analysis, so it is freed here.
      bmp.recycle()
      handler.post { reportUnavailable("frame_copy_failed") }
    }
  }

  // --- Block diff computation ---

  private fun computeBlockDiff(cur: IntArray, ref: IntArray, pixelThreshold: Int): BlockDiff {
    val blockFlags = BooleanArray(TOTAL_BLOCKS)
    val blockSums = IntArray(TOTAL_BLOCKS)
    var totalChanged = 0
    var changedBlocks = 0

    for (by in 0 until BLOCKS_Y) {
      for (bx in 0 until BLOCKS_X) {
        var blockSum = 0
        var blockCount = 0
        val startX = bx * BLOCK_SIZE
        val startY = by * BLOCK_SIZE
        for (py in startY until startY + BLOCK_SIZE) {
          for (px in startX until startX + BLOCK_SIZE) {
            val idx = py * ANALYSIS_W + px
            val d = abs(cur[idx] - ref[idx])
            // At most 64 × 255 = 16320 per block, well within Int.
            blockSum += d
            if (d > pixelThreshold) blockCount++
          }
        }
        val blockIdx = by * BLOCKS_X + bx
        blockSums[blockIdx] = blockSum
        // Counts every over-threshold pixel, including those in blocks that are not flagged.
        totalChanged += blockCount
        // Block counts as changed if at least 16 of its 64 pixels exceed threshold
        if (blockCount >= 16) {
          blockFlags[blockIdx] = true
          changedBlocks++
        }
      }
    }

    return BlockDiff(totalChanged, changedBlocks, blockFlags, blockSums)
  }

  // --- Event emission (safe wrapper) ---

  private fun emitEvent(name: String, body: Map<String, Any?>) {
    try {
      // sendEvent can throw without a JS context. The event is dropped so the analysis thread
      // keeps running.
      sendEvent(name, body)
    } catch (e: Throwable) {
      Log.w("MotionDetect", "Dropped $name: React context unavailable", e)
    }
  }

  // --- SurfaceView discovery ---

  private fun findSurfaceView(): SurfaceView? {
    val activity = appContext.currentActivity ?: return null
    val rootView = activity.window.decorView as? ViewGroup ?: return null
    return findSurfaceInGroup(rootView)
  }

  private fun findSurfaceInGroup(group: ViewGroup): SurfaceView? {
    for (i in 0 until group.childCount) {
      val child = group.getChildAt(i)
      // Returns the first sized SurfaceView in depth-first child order; zero-size surfaces are
      // skipped.
      if (child is SurfaceView && child.width > 0 && child.height > 0) {
        return child
      }
      if (child is ViewGroup) {
        val found = findSurfaceInGroup(child)
        if (found != null) return found
      }
    }
    return null
  }

  // --- Block-level motion cluster analysis ---

  /** Returns true if any two adjacent blocks are both flagged (cluster of changed regions). */
  private fun hasClusterPair(flags: BooleanArray): Boolean {
    for (y in 0 until BLOCKS_Y) {
      for (x in 0 until BLOCKS_X) {
        val idx = y * BLOCKS_X + x
        if (!flags[idx]) continue
        // Right neighbor
        if (x + 1 < BLOCKS_X && flags[idx + 1]) return true
        // Bottom neighbor
        if (y + 1 < BLOCKS_Y && flags[idx + BLOCKS_X]) return true
      }
    }
    return false
  }

  /** Returns true if diff has enough blocks and at least two adjacent changed blocks. */
  private fun isSignificantChange(diff: BlockDiff): Boolean {
    // With minBlocks = 3, one adjacent pair plus any third flagged block anywhere passes.
    return diff.changedBlocks >= minBlocks && hasClusterPair(diff.blockFlags)
  }

  /** Records the median per-pixel block diff and returns the 75th percentile of the history. */
  private fun updateBaseline(
    history: MutableList<Double>,
    blockSums: IntArray,
    currentBaseline: Double,
  ): Double {
    val medianSum = medianOf(blockSums)
    // Per-pixel mean of the median block, e.g. a block sum of 320 gives 320/64 = 5.0.
    history.add(medianSum / BLOCK_SIZE.toDouble() / BLOCK_SIZE.toDouble())
    // Sliding window of 60 ticks, about 18 s at 300 ms per tick.
    if (history.size > BLOCK_HISTORY_SIZE) history.removeAt(0)

    // Below 5 samples the starting value (6.0) is kept.
    if (history.size < BLOCK_MIN_SAMPLES) return currentBaseline

    val sorted = history.sorted()
    // For 60 samples the index is 45; for 5 it is 3.
    val p75Index = minOf(sorted.size - 1, (sorted.size * 0.75).toInt())
    val p75 = sorted[p75Index]
    // Clamped to [0.5, 16]; 16 × 3 = 48, the largest pixel threshold.
    return maxOf(0.5, minOf(MAX_PIXEL_THRESHOLD / 3.0, p75))
  }

  /** Returns the median value of an IntArray without modifying it. */
  private fun medianOf(values: IntArray): Double {
    val sorted = values.copyOf()
    sorted.sort()
    // For the 300 blocks this takes the upper-middle element (index 150) without averaging.
    return sorted[sorted.size / 2].toDouble()
  }

  // --- Helpers ---

  /** Compute scaled pixel threshold from per-block baseline.
   *  Clamps to [6, 48] to prevent runaway adaptation in either direction. */
  private fun computePixelThreshold(baseline: Double): Int {
    // Baseline 6.0 × 4.0 gives 24. Baseline 0.5 × 3.2 = 1.6 rounds to 2, then is raised to 6.
    return kotlin.math.max(
      MIN_PIXEL_THRESHOLD,
      kotlin.math.min(MAX_PIXEL_THRESHOLD, (baseline * thresholdScale).roundToInt())
    )
  }

  /** Report unavailable with count-based deduplication. */
  private fun reportUnavailable(reason: String, immediate: Boolean = false) {
    failureCount++

    // Mark unavailable immediately on request or after 3 consecutive failures
    val tooManyFailures = failureCount >= 3
    if (immediate || tooManyFailures) {
      // The next successful frame sees this flag and resets the references before diffing.
      unavailable = true
      consecutiveMotionCount = 0

      val now = System.currentTimeMillis()
      // The first warning after a recovery goes out at once; later ones are throttled to one per 5
      // s.
      if (canLogUnavailable || now - lastWarningTime >= 5000) {
        canLogUnavailable = false
        lastWarningTime = now
        Log.w("MotionDetect", "Motion detection unavailable: $reason")
        emitEvent("onMotionSample", mapOf(
          "motionLevel" to 0.0,
          "isMotionActive" to false,
          "available" to false,
          "sceneChange" to false,
          "unavailableReason" to reason,
          "timestamp" to now,
        ))
      }
    }
  }

  // --- Reference frame management ---

  private fun resetReference(frame: IntArray, now: Long) {
    // Separate copies are needed because referenceFrame is nudged in place and must not alias
    // previousFrame.
    previousFrame = frame.copyOf()
    referenceFrame = frame.copyOf()
    unavailable = false

    // Motion must build up again from zero after any reset.
    consecutiveMotionCount = 0

    // Extend the settle window to at least 1.5s from now without shortening an
    // already longer one.
    settleUntil = maxOf(settleUntil, now + 1500L)
  }

  // --- Module definition ---

  override fun definition() = ModuleDefinition {
    Name("MotionDetection")

    Events("onMotionSample", "onMotionDetected")

    Function("start") { startAnalysis() }

    Function("stop") { resetState() }

    Function("setSensitivity") { sensitivity: String ->
      when (sensitivity) {
        "high" -> {
          // Any unrecognized string falls through to the medium settings below.
          thresholdScale = 3.2; minBlocks = 2; motionChangeThreshold = 0.2
        }
        "low" -> {
          thresholdScale = 4.5; minBlocks = 3; motionChangeThreshold = 1.0
        }
        else -> {
          thresholdScale = 4.0; minBlocks = 2; motionChangeThreshold = DEFAULT_CHANGE_THRESHOLD
        }
      }
    }

    OnDestroy { resetState() }
  }

  // --- Analysis lifecycle ---

  private fun startAnalysis() {
    // Stops any earlier timer and thread first, so repeated start calls never run two capture
    // loops.
    resetState()
    warmupUntil = System.currentTimeMillis() + WARMUP_MS

    analysisThread = HandlerThread("MotionAnalysis").also { it.start() }
    // All analysis and failure reporting is serialized on this one looper thread.
    analysisHandler = Handler(analysisThread!!.looper)

    sampleTimer = Timer().also {
      // Capture is first requested after 300 ms, then every 300 ms, whether or not earlier
      // analysis has finished.
      it.scheduleAtFixedRate(object : TimerTask() {
        override fun run() { captureFrame() }
      }, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS)
    }
  }

  private fun resetState() {
    sampleTimer?.cancel(); sampleTimer = null
    // quitSafely still runs messages already due, then drops later posts; join waits for them, so
    // no frame is still analysed while the state below is cleared.
    analysisThread?.let { it.quitSafely(); it.join() }; analysisThread = null
    analysisHandler = null

    previousFrame = null
    referenceFrame = null

    // Until 5 samples exist this gives a pixel threshold of 24 at medium sensitivity.
    fastBaseline = 6.0
    slowBaseline = 6.0
    fastHistory.clear()
    slowHistory.clear()
    consecutiveMotionCount = 0
    lastEventTime = 0
    warmupUntil = 0
    settleUntil = 0
    unavailable = false
    failureCount = 0
    canLogUnavailable = true
    lastWarningTime = 0
  }
}
