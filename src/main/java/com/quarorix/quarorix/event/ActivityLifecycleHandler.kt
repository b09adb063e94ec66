/*
 * Forwards Android activity lifecycle events to an EventViewListener, reporting a resume as
 * "displayed". When an AppCompatActivity is created, it also hooks that activity's fragment
 * lifecycle and back presses into the same listener. Start, resume, pause and stop go straight
 * through. Nothing is received until lifecycleCallbacks is registered with an Application, as
 * EventManager does.
 */
package com.quarorix.quarorix.event

import android.app.Activity
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class ActivityLifecycleHandler(listener: EventViewListener) {

  companion object {
    private const val TAG = "QUARORIX"
  }

  val lifecycleCallbacks: QuarorixActivityLifecycleCallbacksAdapter = object : QuarorixActivityLifecycleCallbacksAdapter() {
    override fun onActivityCreated(activity: Activity, state: Bundle?) {
      if (activity is AppCompatActivity) {
        // Passing true also covers fragments held by child fragment managers, not just top-level
        // ones.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(QuarorixFragmentLifecycleCallbacksAdapter(listener), true)
        // An enabled callback takes over the default back handling, so it steps aside while
        // the default back handling runs, then the listener is told.
        activity.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
          override fun handleOnBackPressed() {
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            // Turned back on so the next press is caught again; the listener hears of it only
            // after the default back handling has run.
            isEnabled = true
            listener.onBackPressed(activity)
          }
        })
      }
    }

    override fun onActivityStarted(activity: Activity) {
      listener.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
      listener.onActivityDisplayed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
      listener.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
      listener.onActivityStopped(activity)
    }
  }
}
