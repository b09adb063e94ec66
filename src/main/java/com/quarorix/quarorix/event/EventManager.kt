/*
 * Registers lifecycle tracking on the application as soon as it is built, then relays every
 * activity, fragment and back event to listenerEventManager. Events that arrive while no listener
 * is set are dropped, not queued. The class is open, and the Compose subclass adds screen-change
 * events through the same listener.
 */
package com.quarorix.quarorix.event

import android.app.Activity
import android.app.Application
import androidx.fragment.app.Fragment

open class EventManager(application: Application) {

  /**
   * Declared above init so it is already set when init hands it to the handler; moved below, init
   * would pass null.
   */
  private val eventListener = object : EventViewListener {
    override fun onActivityStarted(activity: Activity) {
      listenerEventManager?.onActivityStarted(activity)
    }

    override fun onActivityDisplayed(activity: Activity) {
      listenerEventManager?.onActivityDisplayed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
      listenerEventManager?.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
      listenerEventManager?.onActivityStopped(activity)
    }

    override fun onFragmentStarted(fragment: Fragment) {
      listenerEventManager?.onFragmentStarted(fragment)
    }

    override fun onFragmentPaused(fragment: Fragment) {
      listenerEventManager?.onFragmentPaused(fragment)
    }

    override fun onFragmentDisplayed(fragment: Fragment) {
      listenerEventManager?.onFragmentDisplayed(fragment)
    }

    override fun onFragmentDestroyed(fragment: Fragment) {
      listenerEventManager?.onFragmentDestroyed(fragment)
    }

    override fun onBackPressed(activity: Activity) {
      listenerEventManager?.onBackPressed(activity)
    }
  }

  init {
    application.registerActivityLifecycleCallbacks(ActivityLifecycleHandler(eventListener).lifecycleCallbacks)
  }

  /**
   * Read again on each event, so it can be set or swapped at any time and later events go to the
   * current value.
   */
  var listenerEventManager: EventManagerListener? = null
}
