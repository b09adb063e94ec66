/*
 * Implements all seven activity lifecycle callbacks as empty methods and is open, so a subclass
 * can serve as a complete Application.ActivityLifecycleCallbacks.
 */
package com.quarorix.quarorix.event

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Empty ActivityLifecycleCallbacks, so a handler overrides only the events it reports.
 */
open class QuarorixActivityLifecycleCallbacksAdapter : Application.ActivityLifecycleCallbacks {

  /**
   * state is null when the activity is first created and holds its saved state when it is
   * recreated.
   */
  override fun onActivityCreated(activity: Activity, state: Bundle?) {}

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {}
}
