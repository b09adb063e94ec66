/*
 * Holds internal string keys and the route scheme used to build view routes. Its helpers return
 * the runtime simple class name of a fragment or activity.
 */
package com.quarorix.quarorix.utils.helper

import android.app.Activity
import androidx.fragment.app.Fragment

object Constants {
    internal const val TAG = "QUARORIX"
    internal const val protocol = "android-material://"
    internal const val route = "route"
    internal const val activityClass = "activityClass"
    internal const val fragmentClass = "fragmentClass"
    internal const val index = "index"
    internal const val BASE_URL = "https://quarorix.com/"

    /**
     * The return is nullable because simpleName is null for anonymous classes.
     */
    fun getFragmentName(fragment: Fragment): String? {
        return fragment::class.simpleName }

    fun getActivityName(activity: Activity): String? {
        return activity::class.simpleName }
}
