/*
 * Extension functions that switch a BaseWidgetView into a dialog or full-screen layout and let the
 * user resize it by dragging a handle. toDialog pins the widget to all four parent edges and sets
 * the margins of its inner container. updateDialogHeight and updateWebViewWidth then adjust its
 * size from outside. The two toggle functions attach touch handlers that resize the widget live
 * during a drag and snap it to fixed fractions of the screen on release, recording lastWidth along
 * the way. The last two functions read bar heights through SafeAreaHelper.
 */
package com.quarorix.quarorix.widget

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.quarorix.quarorix.utils.ext.decorView
import com.quarorix.quarorix.utils.ext.height
import com.quarorix.quarorix.utils.ext.toDp
import com.quarorix.quarorix.utils.ext.width
import com.quarorix.quarorix.utils.helper.SafeAreaHelper
import com.quarorix.quarorix.utils.model.WidgetPlacement

internal fun BaseWidgetView.toDialog(type: WidgetPlacement) {
    val lp = containerWidget.layoutParams
    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
    containerWidget.layoutParams = lp

    // currentPlacement becomes DIALOG for every type, including FULL_SCREEN; only the when block
    // below treats the types differently.
    currentPlacement = WidgetPlacement.DIALOG
    setBackgroundColor(Color.TRANSPARENT)
    setPadding(0, 0, 0, 0)

    // Animate layout changes after a 1000 ms delay
    val layoutTransition = LayoutTransition()
    layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    layoutTransition.setStartDelay(LayoutTransition.CHANGING, 1000)

    setLayoutTransition(layoutTransition)

    // Layout configuration
    val layoutParams = ConstraintLayout.LayoutParams(
        ConstraintLayout.LayoutParams.WRAP_CONTENT,
        ConstraintLayout.LayoutParams.WRAP_CONTENT
    )
    // With WRAP_CONTENT size and all four edges constrained to the parent, the widget is centered
    // in its parent.
    layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    layoutParams.startToStart = ConstraintSet.PARENT_ID
    layoutParams.bottomToBottom = ConstraintSet.PARENT_ID
    layoutParams.endToEnd = ConstraintSet.PARENT_ID
    layoutParams.setMargins(0, 0, 0, 0)

    setLayoutParams(layoutParams)

    // remove sheet toggle
    sheetToggleHorizontal.setVisibility(View.GONE)
    sheetToggleVertical.setVisibility(View.GONE)
    hideArrow()

    // Dialog margins around the container
    val containerConfig = container.layoutParams as ConstraintLayout.LayoutParams
    // setMargins takes pixels, so these margins are not scaled by screen density.
    containerConfig.setMargins(60, 10, 60, 10)
    container.setLayoutParams(containerConfig)


    when (type) {
        WidgetPlacement.FULL_SCREEN -> {
            // This is the same params object applied above, so the centering constraints stay;
            // only size and margins change, and setLayoutParams is called again so the change is
            // laid out.
            val fullscreenConfig = layoutParams
            fullscreenConfig.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            fullscreenConfig.height = (context as Activity).height()
            fullscreenConfig.setMargins(0, 0, 0, 0)
            setLayoutParams(fullscreenConfig)

            /* Remove container margins in full screen */
            val containerConfig = container.layoutParams as ConstraintLayout.LayoutParams
            containerConfig.setMargins(0, 0, 0, 0)
            // Padding was zeroed earlier, so this 40 px top padding is the widget's only padding
            // in full screen.
            setPadding(0, 40, 0, 0)
            container.setLayoutParams(containerConfig)
        }
        WidgetPlacement.DIALOG -> {
            val orientation = context.resources.configuration.orientation
        }
        else -> {
        }
    }

    ViewCompat.setElevation(container, 2f)
}

/**
 * Sets the widget height from nHeight converted with toDp, capped at 90% of the activity height,
 * and records the result in lastHeight.
 */
fun BaseWidgetView.updateDialogHeight(nHeight: Int) {
    Log.d(
        "Alex",
        "updateDialogHeight " + nHeight + " " + (nHeight.toDp(context) > (context as Activity).height() * 0.9)
    )
    // Ignore changes of more than 500 from the previous height
    if (lastHeight - nHeight.toDp(context) > 500 || nHeight.toDp(context) - lastHeight > 500) return
    // Example: activity height 2000 and a converted value of 1900 gives a cap of 1800, so the
    // height and lastHeight both become 1800, and the next call is compared against 1800.
    val iHeight =
        if (nHeight.toDp(context) > ((context as Activity).height() * 0.9).toInt()) ((context as Activity).height() * 0.9).toInt() else nHeight.toDp(context)
    lastHeight = iHeight
    val layoutParams = layoutParams as ConstraintLayout.LayoutParams
    layoutParams.height = iHeight
    setLayoutParams(layoutParams)
}


/**
 * Writes the width straight into the widget's ConstraintLayout params with no clamping, and does
 * not touch lastWidth.
 */
fun BaseWidgetView.updateWebViewWidth(value: Int) {
    val layoutParams = layoutParams as ConstraintLayout.LayoutParams
    layoutParams.width = value
    setLayoutParams(layoutParams)
}

fun BaseWidgetView.addHorizontalToggle(activity: Activity, isTop: Boolean, shouldDismiss: Boolean) {
    sheetToggleHorizontal.setVisibility(View.GONE)
    sheetToggleVertical.setVisibility(View.GONE)
    hideArrow()

    // The listener returns true for every event, so the handle consumes the whole gesture.
    sheetToggleHorizontal.setOnTouchListener { _, event ->
        val iChange = if (isTop) event.rawY.toInt() else (activity.height() - event.rawY).toInt()

        if (event.action == MotionEvent.ACTION_MOVE) {
            // Animation is off while dragging so the height follows the finger directly, and is
            // enabled again on ACTION_UP so the snap animates.
            val layoutTransition = LayoutTransition()
            layoutTransition.disableTransitionType(LayoutTransition.CHANGING)
            setLayoutTransition(layoutTransition)

            // Drag heights of 400 or less, or within 100 of the full height, are skipped, so the
            // sheet keeps its last size there.
            if (iChange > 400 && iChange < (activity.height() - 100) && iChange < activity.height()) {
                // Height
                val params = layoutParams as ConstraintLayout.LayoutParams
                params.height = iChange
                layoutParams = params
            }
        }
        if (event.action == MotionEvent.ACTION_UP) {
            val layoutTransition = LayoutTransition()
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            setLayoutTransition(layoutTransition)

            // Snap bottom sheet to position depending on below values
            if (iChange < activity.height()) {
                val params = layoutParams as ConstraintLayout.LayoutParams
                // Example with height 1800: iChange 1100 (over 1000) gives nearly full height, 700
                // (over 600) gives 900, and 500 (over 450) gives 600.
                if (iChange > activity.height() / 1.8) {
                    params.height = activity.height() - 32.toDp(context)
                } else if (iChange > activity.height() / 3) {
                    params.height = activity.height() / 2
                } else if (iChange > activity.height() / 4) {
                    params.height = activity.height() / 3
                } else if (iChange < 150.toDp(context)) {
                    // Below height/4 the widget closes only when iChange is under 150 converted
                    // with toDp; between the two, the height stays where the drag left it.
                    closeWidget()
                }

                layoutParams = params
            }
        }

        // This runs for every touch event, not only on release.
        performClick() // report the touch as a click
        true
    }


    // The handle goes on the edge that moves: the top of a bottom-anchored sheet, or the bottom of
    // a top-anchored one.
    if (!isTop) {
        val params = sheetToggleHorizontal.layoutParams as ConstraintLayout.LayoutParams
        params.topToTop = ConstraintSet.PARENT_ID
        params.bottomToBottom = ConstraintSet.UNSET
        sheetToggleHorizontal.setLayoutParams(params)
    } else {
        val params = sheetToggleHorizontal.layoutParams as ConstraintLayout.LayoutParams
        params.topToTop = ConstraintSet.UNSET
        params.bottomToBottom = ConstraintSet.PARENT_ID
        sheetToggleHorizontal.setLayoutParams(params)
    }
}

fun BaseWidgetView.addVerticalToggle(activity: Activity, isTop: Boolean) {
    // Only this function sets isHorizontal; addHorizontalToggle leaves it unchanged.
    isHorizontal = false
    sheetToggleHorizontal.setVisibility(View.GONE)
    sheetToggleVertical.setVisibility(View.GONE)
    hideArrow()

    sheetToggleVertical.setOnTouchListener { _, event ->
        val iChange = if (isTop) event.rawX.toInt() else (activity.width() - event.rawX).toInt()
        if (event.action == MotionEvent.ACTION_MOVE) {
            val layoutTransition = LayoutTransition()
            layoutTransition.disableTransitionType(LayoutTransition.CHANGING)
            setLayoutTransition(layoutTransition)

            // The minimum drag width is 250, lower than the horizontal handle's 400.
            if (iChange > 250 && iChange < (activity.width() - 100) && iChange < activity.width()) {
                // width
                val params = layoutParams as ConstraintLayout.LayoutParams
                params.width = iChange
                // lastWidth follows each width applied during a drag or snap, but is not changed
                // when the widget closes.
                lastWidth = iChange
                layoutParams = params
            }
        }

        if (event.action == MotionEvent.ACTION_UP) {
            val layoutTransition = LayoutTransition()
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            setLayoutTransition(layoutTransition)

            // Snap side sheet to position depending on below values
            if (iChange < activity.width()) {
                val params = layoutParams as ConstraintLayout.LayoutParams
                // Example with width 1080: iChange 700 (over 600) fills the width, 400 (over 360)
                // gives 540, and 300 (over 270) gives 360.
                if (iChange > activity.width() / 1.8) {
                    params.width = activity.width()
                    lastWidth = activity.width()
                } else if (iChange > activity.width() / 3) {
                    params.width = activity.width() / 2
                    lastWidth = activity.width() / 2
                } else if (iChange > activity.width() / 4) {
                    params.width = activity.width() / 3
                    lastWidth = activity.width() / 3
                } else if (iChange < 150.toDp(context)) {
                    closeWidget()
                }

                layoutParams = params
            }
        }

        performClick() // report the touch as a click
        true
    }

    // The handle is pinned to the left edge when isTop is false and to the right edge otherwise,
    // and is stretched vertically in both cases.
    if (!isTop) {
        val params = sheetToggleVertical.layoutParams as ConstraintLayout.LayoutParams
        params.topToTop = ConstraintSet.PARENT_ID
        params.bottomToBottom = ConstraintSet.PARENT_ID
        params.startToStart = ConstraintSet.PARENT_ID
        params.endToEnd = ConstraintSet.UNSET
        sheetToggleVertical.setLayoutParams(params)
    } else {
        val params = sheetToggleVertical.layoutParams as ConstraintLayout.LayoutParams
        params.topToTop = ConstraintSet.PARENT_ID
        params.bottomToBottom = ConstraintSet.PARENT_ID
        params.startToStart = ConstraintSet.UNSET
        params.endToEnd = ConstraintSet.PARENT_ID
        sheetToggleVertical.setLayoutParams(params)
    }
}

internal fun getActionsButtonsBarHeight(activity: Activity): Int {
    // A new SafeAreaHelper is built over the decor view on each call rather than kept between
    // calls.
    val safeAreaHelper = SafeAreaHelper(activity.decorView())
    return safeAreaHelper.bottomActionsHeight()
}

internal fun getStatusBarHeight(activity: Activity): Int {
    // Reads statusBarHeight from a fresh SafeAreaHelper in the same way as the function above.
    val safeAreaHelper = SafeAreaHelper(activity.decorView())
    return safeAreaHelper.statusBarHeight
}
