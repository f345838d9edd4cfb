/*
 * Exposes picture-in-picture control to JavaScript as an Expo module: a support check, entering
 * PiP, toggling auto-enter, and setting aspect ratio and action buttons. Each call stores its
 * values in the module's fields, registers a mode listener and a broadcast receiver once, then
 * rebuilds PictureInPictureParams from those fields. Action buttons are PendingIntents that
 * broadcast the control id back to this package, where the receiver turns them into onPipAction
 * events. Mode changes become onPipModeChanged events. When the activity is destroyed, the watcher
 * calls tearDown, which clears both registrations so a later call registers them again.
 */
package app.pip

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import android.util.Rational

import androidx.core.app.OnPictureInPictureModeChangedProvider
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import expo.modules.pip.PipActionRecord

class PipModule : Module() {

  /**
   * Last reported mode, used to drop repeated events. tearDown resets it to false.
   */
  private var isInPipMode: Boolean = false
  private var autoEnterEnabled: Boolean = false
  /**
   * A width or height of 0 or less means unset, and buildAspectRatio then uses 16:9.
   */
  private var aspectWidth: Int = 0
  private var aspectHeight: Int = 0
  /**
   * Replaced as a whole by updatePipParams and read again on every params build.
   */
  private var actions: List<PipActionRecord> = emptyList()
  private var listenerRegistered = false
  private var pipModeListener: Consumer<PictureInPictureModeChangedInfo>? = null
  private var receiverRegistered = false

  /**
   * Ignores other actions and intents without a control id.
   */
  private val controlReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      if (intent?.action != ACTION_CONTROL) return
      val controlId = intent.getStringExtra(EXTRA_CONTROL_ID) ?: return
      emitEvent("onPipAction", mapOf("action" to controlId))
    }
  }

  override fun definition() = ModuleDefinition {
    Name("Pip")
    Events("onPipModeChanged", "onPipAction")

    // True only with a React context, API 26 or higher, and the PiP system feature.
    Function("isSupported") {
      appContext.reactContext != null &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        appContext.reactContext!!.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    // The auto-enter flag is left out of these params. Returns false when there is no activity or
    // the API is below 26.
    Function("enter") {
      val activity = appContext.currentActivity ?: return@Function false
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@Function false
      registerAll(activity)
      activity.enterPictureInPictureMode(buildPipParams(activity, applyAutoEnter = false))
      true
    }

    // Needs API 31. With no activity it returns false and leaves the stored flag unchanged.
    Function("setAutoEnter") { enabled: Boolean ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@Function false
      val activity = appContext.currentActivity ?: return@Function false
      registerAll(activity)
      autoEnterEnabled = enabled
      activity.setPictureInPictureParams(buildPipParams(activity, applyAutoEnter = true))
      true
    }

    // Raw sizes are stored here. Clamping happens in buildAspectRatio when the params are built.
    Function("updatePipParams") { width: Int, height: Int, actionsList: List<PipActionRecord> ->
      val activity = appContext.currentActivity ?: return@Function false
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@Function false
      registerAll(activity)
      aspectWidth = width
      aspectHeight = height
      actions = actionsList
      activity.setPictureInPictureParams(buildPipParams(activity, applyAutoEnter = true))
      true
    }
  }

  private fun registerAll(activity: Activity) {
    registerPipModeListener(activity)
    registerControlReceiver(activity)
  }

  /**
   * The receiver is unregistered from the application context, which is where it was registered.
   * Errors from that call are swallowed.
   */
  internal fun tearDown(activity: Activity) {
    if (listenerRegistered) {
      pipModeListener?.let { listener ->
        (activity as? OnPictureInPictureModeChangedProvider)
          ?.removeOnPictureInPictureModeChangedListener(listener)
      }
      pipModeListener = null
      listenerRegistered = false
    }
    if (receiverRegistered) {
      try {
        activity.applicationContext.unregisterReceiver(controlReceiver)
      } catch (_: Exception) {
        // Ignore failures while unregistering
      }
      receiverRegistered = false
    }
    isInPipMode = false
  }

  private fun registerPipModeListener(activity: Activity) {
    if (listenerRegistered) return
    // If the activity isn't a provider, the flag stays false, so the next call tries again. The
    // watcher is also not registered in that case.
    val host = activity as? OnPictureInPictureModeChangedProvider ?: return
    listenerRegistered = true
    val listener = Consumer<PictureInPictureModeChangedInfo> { info ->
      if (info.isInPictureInPictureMode != isInPipMode) {
        isInPipMode = info.isInPictureInPictureMode
        emitEvent("onPipModeChanged", mapOf("isInPipMode" to info.isInPictureInPictureMode))
      }
    }
    pipModeListener = listener
    host.addOnPictureInPictureModeChangedListener(listener)
    // The lifecycle watcher is registered only here, once per successful listener registration.
    registerLifecycleCallbacks(activity)
  }

  private fun registerControlReceiver(activity: Activity) {
    if (receiverRegistered) return
    receiverRegistered = true
    val filter = IntentFilter(ACTION_CONTROL)
    // Not exported, so broadcasts from other apps aren't delivered. The action PendingIntents are
    // sent as this app.
    ContextCompat.registerReceiver(
      activity.applicationContext,
      controlReceiver,
      filter,
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  private fun registerLifecycleCallbacks(activity: Activity) {
    val application = activity.application
    val watcher = ActivityLifecycleWatcher(activity, this)
    application.registerActivityLifecycleCallbacks(watcher)
  }

  /**
   * Any Throwable from sendEvent is logged and the event is dropped, so callbacks never throw.
   */
  private fun emitEvent(name: String, payload: Map<String, Any?>) {
    try {
      sendEvent(name, payload)
    } catch (throwable: Throwable) {
      Log.w("PipModule", "Dropped $name: React context unavailable", throwable)
    }
  }

  private fun buildPipParams(activity: Activity, applyAutoEnter: Boolean) =
    PictureInPictureParams.Builder()
      .setAspectRatio(buildAspectRatio(aspectWidth, aspectHeight))
      .setActions(buildRemoteActions(activity))
      .apply {
        if (applyAutoEnter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          setAutoEnterEnabled(autoEnterEnabled)
        }
      }
      .build()

  /**
   * Clamps the ratio to the range 0.43–2.35. For example, 1000×100 gives 10.0, which becomes
   * 235/100. 100×400 gives 0.25, which becomes 43/100. 16×9 passes through unchanged.
   */
  private fun buildAspectRatio(width: Int, height: Int): Rational {
    return if (width > 0 && height > 0) {
      val ratio = width.toDouble() / height.toDouble()
      val minRatio = 0.43
      val maxRatio = 2.35
      if (ratio < minRatio) Rational(43, 100)
      else if (ratio > maxRatio) Rational(235, 100)
      else Rational(width, height)
    } else {
      Rational(16, 9)
    }
  }

  private fun buildRemoteActions(activity: Activity): List<RemoteAction> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()
    return actions.mapNotNull { action ->
      val controlId = action.id.takeIf { it.isNotBlank() } ?: return@mapNotNull null
      val title = action.title.takeIf { it.isNotBlank() } ?: controlId
      val icon = Icon.createWithResource(activity, iconResourceFor(action.icon))
      val intent = Intent(ACTION_CONTROL).apply {
        setPackage(activity.packageName)
        putExtra(EXTRA_CONTROL_ID, controlId)
      }
      // Extras don't count when PendingIntents are matched, and every intent shares one action.
      // The request code from the id's hash therefore separates the buttons, and
      // FLAG_UPDATE_CURRENT refreshes the extra when one is reused.
      val pendingIntent = PendingIntent.getBroadcast(
        activity,
        controlId.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      // The title doubles as the content description.
      RemoteAction(icon, title, title, pendingIntent)
    }
  }

  /**
   * Any name other than the three listed gets the info icon.
   */
  private fun iconResourceFor(name: String): Int {
    return when (name) {
      "stop" -> android.R.drawable.ic_menu_close_clear_cancel
      "muted" -> android.R.drawable.ic_lock_silent_mode
      "unmuted" -> android.R.drawable.ic_lock_silent_mode_off
      else -> android.R.drawable.ic_menu_info_details
    }
  }

  /**
   * Shared by the action intents and the receiver's filter, so both must match.
   */
  companion object {
    private const val ACTION_CONTROL = "expo.modules.pip.PIP_CONTROL"
    private const val EXTRA_CONTROL_ID = "control_id"
  }
}
