/*
 * Forwards four FragmentManager callbacks to the EventViewListener, ignoring which manager sent
 * them, and reports onFragmentResumed as displayed. Other fragment events, such as attach, view
 * creation and stop, keep the base class's empty handling and are not forwarded.
 */
package com.quarorix.quarorix.event

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Reports a fragment's start, resume (as displayed), pause and destroy to the listener.
 */
class QuarorixFragmentLifecycleCallbacksAdapter(
  private val listener: EventViewListener
) : FragmentManager.FragmentLifecycleCallbacks() {

  override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
    listener.onFragmentStarted(f)
  }

  override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
    listener.onFragmentDisplayed(f)
  }

  override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
    listener.onFragmentPaused(f)
  }

  override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
    listener.onFragmentDestroyed(f)
  }
}
