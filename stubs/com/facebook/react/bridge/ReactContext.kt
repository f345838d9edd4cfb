// Stand-in for React Native's context: the application context plus the current activity.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null
}
