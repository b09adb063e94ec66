/*
 * Contract for consumers of EventManager, with the same activity, fragment and back events as
 * EventViewListener plus onScreenChanged. The Compose subclass calls it with a destination route.
 */
package com.quarorix.quarorix.event

import android.app.Activity
import androidx.fragment.app.Fragment

interface EventManagerListener {

  fun onScreenChanged(screen: String)

  fun onActivityStarted(activity: Activity)
  fun onActivityDisplayed(activity: Activity)
  fun onActivityPaused(activity: Activity)
  fun onActivityStopped(activity: Activity)

  fun onFragmentStarted(fragment: Fragment)
  fun onFragmentPaused(fragment: Fragment)
  fun onFragmentDisplayed(fragment: Fragment)
  fun onFragmentDestroyed(fragment: Fragment)

  fun onBackPressed(activity: Activity)
}
