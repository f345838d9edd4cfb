/*
 * Waits for the destruction of the one activity it was built with, then has the module release its
 * PiP listener and broadcast receiver and removes itself from the application's callbacks. Other
 * lifecycle events are ignored.
 */
package app.pip

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches [activity] for destruction to tear down PiP registrations.
 */
internal class ActivityLifecycleWatcher(
  private val activity: Activity,
  private val module: PipModule
) : Application.ActivityLifecycleCallbacks {

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityResumed(activity: Activity) {}
  override fun onActivityPaused(activity: Activity) {}
  override fun onActivityStopped(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(destroyed: Activity) {
    // Application callbacks fire for every activity, so only reference identity with the watched
    // one triggers teardown.
    if (destroyed !== activity) return
    module.tearDown(activity)
    activity.application.unregisterActivityLifecycleCallbacks(this)
  }
}
