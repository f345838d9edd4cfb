/*
 * Runs the monitoring session as a foreground service with an ongoing notification and a partial
 * wake lock. Each start merges the intent's extras into a private preferences file and rebuilds
 * the config from it, so later rebuilds through updateActions see the same values, as does
 * MonitorBootReceiver. Action buttons come from a stored JSON array and send package-scoped
 * broadcasts that carry their id. A static instance reference, set in onCreate and cleared in
 * onDestroy, lets companion functions refresh the live notification.
 */
package expo.modules.monitorservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray

class MonitorForegroundService : Service() {
  /**
   * One notification button. Its id becomes the broadcast extra, and its hash becomes the
   * PendingIntent request code.
   */
  private data class ActionSpec(
    val id: String,
    val title: String,
    val icon: String
  )

  /**
   * The effective settings after stored values and defaults are merged; mode picks the foreground
   * service type.
   */
  private data class ServiceConfig(
    val mode: String,
    val title: String,
    val body: String,
    val channelName: String,
    val channelDescription: String,
    val actions: List<ActionSpec>
  )

  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onDestroy() {
    releaseWakeLock()
    instance = null
    super.onDestroy()
  }

  /**
   * The channel must exist before startForeground posts on API 26+. START_NOT_STICKY means the
   * system does not recreate the service if its process is killed.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = loadConfig(intent)
    createChannel(config)
    startForegroundNotification(config)
    acquireWakeLock()
    return START_NOT_STICKY
  }

  /**
   * Rebuilds the notification from the stored config (see updateActions).
   */
  private fun showNotification() {
    // Passing null skips the merge step, so only stored values and defaults are read.
    val config = loadConfig(null)
    createChannel(config)
    val nm = NotificationManagerCompat.from(this)
    // This uses the same ID as startForeground, so it replaces the foreground notification in
    // place.
    nm.notify(NOTIFICATION_ID, buildNotification(config))
  }

  private fun startForegroundNotification(config: ServiceConfig) {
    val notification = buildNotification(config)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Only "parent" declares media playback; every other mode, including the default "baby",
      // declares camera and microphone.
      val type = if (config.mode == "parent") {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
      } else {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      }
      // The three-argument startForeground with a type exists from API 29.
      startForeground(NOTIFICATION_ID, notification, type)
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun buildNotification(config: ServiceConfig): Notification {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent =
      launchIntent?.let {
        // Request code 0 with UPDATE_CURRENT means every rebuild reuses one content PendingIntent
        // for the launch activity.
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      }

    val builder =
      NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(config.title)
        .setContentText(config.body)
        .setSmallIcon(applicationInfo.icon)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
    pendingIntent?.let { builder.setContentIntent(it) }

    // Buttons appear in the stored array order.
    for (action in config.actions) {
      builder.addAction(buildActionButton(action))
    }

    return builder.build()
  }

  private fun buildActionButton(action: ActionSpec): NotificationCompat.Action {
    val intent =
      Intent(ACTION_NOTIFICATION_ACTION).apply {
        // setPackage limits delivery to receivers inside this app.
        setPackage(packageName)
        putExtra("action_id", action.id)
      }
    val pendingIntent =
      PendingIntent.getBroadcast(
        this,
        action.id.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    return NotificationCompat.Action
      .Builder(iconForAction(action.icon), action.title, pendingIntent)
      .build()
  }

  /** Maps an action's icon name to a system drawable. */
  private fun iconForAction(name: String): Int {
    // Unknown names fall back to the info icon, including the empty default that parseActions
    // gives.
    return when (name) {
      "muted" -> android.R.drawable.ic_lock_silent_mode
      "unmuted" -> android.R.drawable.ic_lock_silent_mode_off
      "stop" -> android.R.drawable.ic_menu_close_clear_cancel
      else -> android.R.drawable.ic_menu_info_details
    }
  }

  private fun createChannel(config: ServiceConfig) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channel =
        NotificationChannel(
          CHANNEL_ID,
          config.channelName,
          NotificationManager.IMPORTANCE_LOW
        )
      channel.description = config.channelDescription
      channel.setShowBadge(false)
      manager.createNotificationChannel(channel)
    }
  }

  private fun loadConfig(intent: Intent?): ServiceConfig {
    val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Only extras that are present overwrite stored values; a start with a bare intent reuses the
    // last config.
    if (intent != null) {
      val editor = prefs.edit()
      intent.getStringExtra("mode")?.let { editor.putString("mode", it) }
      intent.getStringExtra("title")?.let { editor.putString("title", it) }
      intent.getStringExtra("body")?.let { editor.putString("body", it) }
      intent.getStringExtra("channelName")?.let { editor.putString("channelName", it) }
      intent.getStringExtra("channelDescription")?.let { editor.putString("channelDescription", it) }
      // actions is a JSON-array string; whenever the extra is present it replaces
      // (or, if null, clears) the stored set.
      if (intent.hasExtra("actions")) {
        editor.putString("actions", intent.getStringExtra("actions") ?: "")
      }
      // apply updates the in-memory preferences at once, so the reads below already see the new
      // values.
      editor.apply()
    }

    // Defaults cover keys that were never stored; an empty actions string yields no buttons.
    return ServiceConfig(
      mode = prefs.getString("mode", "baby") ?: "baby",
      title = prefs.getString("title", "Nestwatch") ?: "Nestwatch",
      body = prefs.getString("body", "Monitoring") ?: "Monitoring",
      channelName =
        prefs.getString("channelName", "Baby monitoring") ?: "Baby monitoring",
      channelDescription =
        prefs.getString(
          "channelDescription",
          "Keeps the monitoring session running while the app is backgrounded"
        ) ?: "Keeps the monitoring session running while the app is backgrounded",
      actions = parseActions(prefs.getString("actions", null))
    )
  }

  private fun parseActions(json: String?): List<ActionSpec> {
    // Null or blank means no buttons, which is how a null actions value clears them.
    if (json.isNullOrBlank()) return emptyList()
    return try {
      val array = JSONArray(json)
      buildList {
        for (i in 0 until array.length()) {
          val obj = array.optJSONObject(i) ?: continue
          val id = obj.optString("id")
          // Entries without an id are dropped because the id is what routes the tap. For example,
          // {"id":"stop"} gives the title "stop" and the icon "".
          if (id.isBlank()) continue
          add(
            ActionSpec(
              id = id,
              title = obj.optString("title", id),
              icon = obj.optString("icon", "")
            )
          )
        }
      }
    } catch (_: Exception) {
      // Malformed JSON drops the whole set instead of failing the start.
      emptyList()
    }
  }

  @Suppress("DEPRECATION")
  private fun acquireWakeLock() {
    val current = wakeLock
    // Repeated onStartCommand calls keep a single held lock.
    if (current?.isHeld == true) return

    val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nestwatch:monitor").apply {
      // The lock is not reference-counted, so one release frees it however many acquires came
      // before.
      setReferenceCounted(false)
      // It is acquired without a timeout and held until onDestroy calls releaseWakeLock.
      acquire()
    }
  }

  private fun releaseWakeLock() {
    wakeLock?.let {
      if (it.isHeld) it.release()
    }
    wakeLock = null
  }

  companion object {
    private const val NOTIFICATION_ID = 4821

    /** Shared with [MonitorBootReceiver], which reads the same preferences file. */
    internal const val PREFS_NAME = "bebamon_monitor_service"
    /**
     * MonitorBootReceiver reads this flag at boot to decide whether to post its notification.
     */
    internal const val KEY_WAS_MONITORING = "was_baby_monitoring"

    internal const val CHANNEL_ID = "bebamon_monitoring"

    /** Broadcast sent when a notification action button is tapped. */
    internal const val ACTION_NOTIFICATION_ACTION =
      "expo.modules.monitorservice.NOTIFICATION_ACTION"

    /**
     * Volatile so that companion calls from other threads see the current service or null.
     */
    @Volatile
    private var instance: MonitorForegroundService? = null

    /**
     * Records whether monitoring was active, in the same SharedPreferences file
     * [MonitorBootReceiver] reads at boot. [resumeTitle]/[resumeBody] are stored
     * only when [wasMonitoring] is true.
     */
    fun saveResumeState(
      context: Context,
      wasMonitoring: Boolean,
      resumeTitle: String?,
      resumeBody: String?
    ) {
      // When monitoring is false or a text is null, any earlier resume texts are left as they
      // were.
      val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
      editor.putBoolean(KEY_WAS_MONITORING, wasMonitoring)
      if (wasMonitoring) {
        if (resumeTitle != null) editor.putString("resume_title", resumeTitle)
        if (resumeBody != null) editor.putString("resume_body", resumeBody)
      }
      editor.apply()
    }

    /**
     * Updates the persisted action set and, if the service is running, rebuilds
     * the live notification.
     */
    fun updateActions(context: Context, actionsJson: String?) {
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString("actions", actionsJson ?: "")
        .apply()
      // If the service is not running, only the preferences change, and the next start picks them
      // up.
      instance?.showNotification()
    }
  }
}
