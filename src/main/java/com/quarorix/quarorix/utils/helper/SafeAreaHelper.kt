package com.quarorix.quarorix.utils.helper

import android.graphics.Rect
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quarorix.quarorix.utils.ext.absoluteTop
import com.quarorix.quarorix.utils.ext.findViewByType
import kotlin.math.roundToInt

/**
 * A [SafeAreaHelper] class representing the safe area.
 *
 * @param view The [View] from which to create the [SafeAreaHelper].
 */
class SafeAreaHelper(private val view: View) {

    val safeAreaTop: Int
        get() = topAreaHeight()

    val safeAreaBottom: Int
        get() = bottomAreaHeight()

    /**
     * Returns the height of the top unsafe area.
     *
     * @return The height of the top area.
     */
    private fun topAreaHeight(): Int {
        val rootView: View = view.rootView
        val safeArea = rootView as? ViewGroup
        // Searches the whole window hierarchy, while the bottom bar search below covers only this
        // view's subtree.
        val searchedView: ArrayList<*>? = Toolbar::class.simpleName?.let { safeArea?.findViewByType(it) }
        val actionBar = searchedView?.firstOrNull() as Toolbar?

        return actionBar?.let { (it.measuredHeight + it.absoluteTop).roundToInt() } ?: 0
    }

    /**
     * Returns the height of the bottom unsafe area.
     *
     * @return The height of the bottom area.
     */
    private fun bottomAreaHeight(): Int {
        val rootView: View = view
        val safeArea = rootView as? ViewGroup
        val searchedView: ArrayList<*>? = BottomNavigationView::class.simpleName?.let { safeArea?.findViewByType(it) }
        val bar = searchedView?.firstOrNull() as BottomNavigationView?

        return (bar?.height ?: 0) + bottomActionsHeight()
    }


    /**
     * Returns the height of the status bar.
     *
     * @return The height of the status bar.
     */
    val statusBarHeight: Int
        get() {
            // Looked up by name in the framework resources; an id of 0 means it is absent and the
            // height is reported as 0.
            val id: Int = view.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) view.resources.getDimensionPixelSize(id) else 0
        }

    fun bottomActionsHeight(): Int {
        val resolver = view.context.contentResolver
        // Missing setting gives -1, and getOrNull maps it and any unknown value to null, hence 0.
        val which = Settings.Secure.getInt(resolver, "navigation_mode", -1)
        // The setting value indexes SystemNavigation by ordinal, so enum order matters.
        return when (SystemNavigation.values().getOrNull(which)) {
            // Fixed pixel estimates, not read from the device.
            SystemNavigation.TWO_BUTTON, SystemNavigation.THREE_BUTTON -> 110
            SystemNavigation.GESTURE -> 60
            null -> 0
        }
    }

    /**
     * Checks if a [View] is currently visible in the view hierarchy.
     *
     * @param view The [View] to check for visibility.
     * @return `true` if [view] is visible, `false` otherwise.
     */
    fun isVisible(view: View?): Boolean {
        if (view == null) {
            return false
        }
        if (!view.isShown) {
            return false
        }
        // getGlobalVisibleRect's result is ignored; an empty rect does not intersect the screen,
        // giving false.
        val screen = Rect(0, 0, view.rootView.width, view.rootView.height)
        val actualPosition = Rect()
        view.getGlobalVisibleRect(actualPosition)
        return actualPosition.intersect(screen)
    }
}
