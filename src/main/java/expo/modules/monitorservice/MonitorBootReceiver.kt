/*
 * On a boot broadcast, posts a notification that reopens the app, but only when the service's
 * saved flag says monitoring was active. It reads the preferences file that
 * MonitorForegroundService writes, makes sure its own channel exists, then posts text taken from
 * those preferences or from built-in defaults.
 */
package expo.modules.monitorservice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Shows a "tap to resume monitoring" notification after the phone restarts while
 * monitoring was active. Does NOT start the foreground service — tapping the
 * notification opens the app.
 */
class MonitorBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val action = intent?.action
    // The locked-boot and QUICKBOOT_POWERON actions are accepted alongside the normal boot action;
    // any other action, or a null intent, returns immediately.
    val isBoot = action == Intent.ACTION_BOOT_COMPLETED ||
      action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
      action == "android.intent.action.QUICKBOOT_POWERON"
    if (!isBoot) return

    // Same preferences file the foreground service's saveResumeState() writes to.
    val prefs = context.getSharedPreferences(
      MonitorForegroundService.PREFS_NAME,
      Context.MODE_PRIVATE
    )
    // A missing flag counts as false, so nothing is posted unless saveResumeState stored true.
    if (!prefs.getBoolean(MonitorForegroundService.KEY_WAS_MONITORING, false)) return

    // channelName is the same key the service's loadConfig stores, so this channel reuses the
    // label the service last used.
    val channelName = prefs.getString("channelName", "Nestwatch") ?: "Nestwatch"
    val title = prefs.getString("resume_title", "Nestwatch") ?: "Nestwatch"
    val body = prefs.getString(
      "resume_body",
      "Monitoring was interrupted by a restart -- tap to resume."
    ) ?: "Monitoring was interrupted by a restart -- tap to resume."

    createChannel(context, channelName)
    showResumeNotification(context, title, body)
  }

  private fun createChannel(context: Context, channelName: String) {
    // Channels only exist from API 26; creating the same channel ID again does not make a
    // duplicate, so running this on every boot is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channel = NotificationChannel(
        CHANNEL_ID,
        channelName,
        NotificationManager.IMPORTANCE_DEFAULT
      )
      manager.createNotificationChannel(channel)
    }
  }

  private fun showResumeNotification(context: Context, title: String, body: String) {
    // Reopen the app's launch activity, marked with the resume extra.
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    launchIntent?.apply {
      putExtra("expo.modules.monitorservice.RESUME_BABY", true)
      // SINGLE_TOP delivers the intent to an existing top instance instead of stacking a new
      // activity.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    val pendingIntent = launchIntent?.let {
      // Request code 0 with UPDATE_CURRENT refreshes the extras of a matching existing
      // PendingIntent; FLAG_IMMUTABLE keeps the extras from being altered by the sender.
      PendingIntent.getActivity(
        context,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setContentTitle(title)
      .setContentText(body)
      // The expanded view shows the full body.
      .setStyle(
        NotificationCompat.BigTextStyle()
          .bigText(body)
      )
      .setSmallIcon(context.applicationInfo.icon)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
    // With no launch intent, the notification is still posted but tapping it does nothing beyond
    // auto-cancel.
    if (pendingIntent != null) {
      builder.setContentIntent(pendingIntent)
    }

    // This ID differs from the service's 4821, so it never replaces the ongoing service
    // notification.
    NotificationManagerCompat.from(context).notify(
      4822,
      builder.build()
    )
  }

  companion object {
    /**
     * This channel is separate from the service's low-importance channel, so it can use default
     * importance.
     */
    private const val CHANNEL_ID = "bebamon_boot_resume"
  }
}
