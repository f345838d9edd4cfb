/*
 * Reports that monitoring has stopped, either as a system notification or as a full-screen overlay
 * placed over an activity. The texts for both come from one private preferences file: saveMessages
 * writes it and readString reads it back. For custom wording, saveMessages has to run before
 * either display; otherwise the English fallbacks appear. postStoppedNotification and showOverlay
 * catch and log failures instead of throwing into the caller. The overlay's Restart button
 * relaunches the app's launch activity and then ends the process.
 */
package app.monitor

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

/**
 * Tells the user that monitoring has stopped, through a notification and an overlay on an
 * activity. Texts are read from prefs, with English fallbacks.
 */
object CrashNotifier {

  /**
   * saveMessages and readString share this file name, so changing it leaves previously saved texts
   * unread.
   */
  private const val PREFS = "bebamon_monitor_service"
  private const val KEY_TITLE = "crash_title"
  private const val KEY_BODY = "crash_body"
  private const val KEY_RESTART = "crash_restart"
  private const val KEY_CHANNEL = "crash_channel_name"

  /**
   * The same id goes to createNotificationChannel and to the builder; on API 26+ they must match
   * for the notification to show.
   */
  private const val NOTIFICATION_CHANNEL = "bebamon_monitor_stopped"
  /**
   * Because the id is fixed, each new post replaces the previous stopped notification instead of
   * adding another.
   */
  private const val NOTIFICATION_ID_STOPPED = 4822

  private const val FALLBACK_TITLE = "Monitoring stopped"
  private const val FALLBACK_BODY = "The app ran into a problem and stopped monitoring. Restart it to continue."
  private const val FALLBACK_RESTART = "Restart"
  private const val FALLBACK_CHANNEL_NAME = "Monitoring stopped"

  /**
   * Stores the texts used by the notification and the overlay. A null argument keeps whatever was
   * saved before.
   */
  fun saveMessages(context: Context, title: String?, body: String?, restart: String?, channel: String?) {
    // The first apply is Kotlin's scope function and the second is Editor.apply, which writes in
    // the background while updating in-memory values at once.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
      title?.let { putString(KEY_TITLE, it) }
      body?.let { putString(KEY_BODY, it) }
      restart?.let { putString(KEY_RESTART, it) }
      channel?.let { putString(KEY_CHANNEL, it) }
    }.apply()
  }

  // Falls back to the default when the key is absent or blank.
  private fun readString(context: Context, key: String, default: String): String =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(key, null)?.takeIf { it.isNotBlank() } ?: default

  fun postStoppedNotification(context: Context) {
    try {
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
      // Channels exist only on API 26+. Recreating an existing id on every post is allowed and can
      // refresh its name.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        nm.createNotificationChannel(
          NotificationChannel(
            NOTIFICATION_CHANNEL,
            readString(context, KEY_CHANNEL, FALLBACK_CHANNEL_NAME),
            NotificationManager.IMPORTANCE_DEFAULT
          )
        )
      }

      // Tapping the notification opens the app's launch activity.
      val contentIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts.
        // FLAG_IMMUTABLE is required when targeting API 31+.
        PendingIntent.getActivity(
          context,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      }

      val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_error)
        .setContentTitle(readString(context, KEY_TITLE, FALLBACK_TITLE))
        .setContentText(readString(context, KEY_BODY, FALLBACK_BODY))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
      // If the package has no launch intent, the notification still posts but does nothing when
      // tapped.
      if (contentIntent != null) builder.setContentIntent(contentIntent)

      nm.notify(NOTIFICATION_ID_STOPPED, builder.build())
    } catch (t: Throwable) {
      Log.w("MonitorCrash", "Could not post the monitoring-stopped notification", t)
    }
  }

  /**
   * Adds an opaque overlay with a Restart button on top of the activity's content, on the UI thread.
   */
  fun showOverlay(activity: Activity) {
    try {
      // On the UI thread this runs buildOverlay at once; from other threads it is posted to run
      // later.
      activity.runOnUiThread { buildOverlay(activity) }
    } catch (t: Throwable) {
      Log.w("MonitorCrash", "Could not show the crash overlay", t)
    }
  }

  private fun buildOverlay(activity: Activity) {
    // The padding values are pixels, not dp. The opaque background hides the activity's own views
    // beneath.
    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.parseColor("#0B0B0F"))
      setPadding(64, 64, 64, 64)
    }

    root.addView(TextView(activity).apply {
      text = readString(activity, KEY_TITLE, FALLBACK_TITLE)
      setTextColor(Color.WHITE)
      // Sizes are in sp, so the text scales with the user's font setting.
      setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 20f)
      gravity = Gravity.CENTER
    })

    root.addView(TextView(activity).apply {
      text = readString(activity, KEY_BODY, FALLBACK_BODY)
      setTextColor(Color.parseColor("#B9B9C6"))
      setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15f)
      gravity = Gravity.CENTER
      // These pixel paddings separate the title from the body and the body from the button.
      setPadding(0, 32, 0, 48)
    })

    root.addView(Button(activity).apply {
      text = readString(activity, KEY_RESTART, FALLBACK_RESTART)
      setOnClickListener { restartApp(activity) }
    })

    // addContentView adds on top of the existing content instead of replacing it, so calling
    // showOverlay twice stacks two overlays.
    activity.addContentView(
      root,
      ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )
  }

  private fun restartApp(activity: Activity) {
    // Best-effort relaunch; the activity finishes and the process exits whether or not it worked.
    try {
      val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
      if (launch != null) {
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK;
        // together they start the launch activity in a fresh, emptied task.
        launch.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        activity.startActivity(launch)
      }
    } catch (t: Throwable) {
      Log.w("MonitorCrash", "Restart failed", t)
    } finally {
      activity.finish()
      // This ends the process after the start request has already been handed to the system.
      Runtime.getRuntime().exit(0)
    }
  }
}
