/*
 * Internal link between ActivityLifecycleHandler and EventManager. The fragment callbacks adapter
 * is handed this same listener.
 */
package com.quarorix.quarorix.event

import android.app.Activity
import androidx.fragment.app.Fragment

interface EventViewListener {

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
