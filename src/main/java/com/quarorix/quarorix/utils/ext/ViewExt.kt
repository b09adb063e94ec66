/*
 * Inspects Android views: names them by resource id, builds index paths, measures absolute
 * positions, picks a placement and searches subtrees by class name. The position getters add
 * offsets while walking up the parent chain until they reach the root's child. The placement
 * helpers build on getAbsoluteTop.
 */
package com.quarorix.quarorix.utils.ext

import android.app.Activity
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.quarorix.quarorix.utils.model.WidgetPlacement
import kotlin.reflect.KClass

/**
 * Falls back to the content description when the id has no resource name, then drops everything up
 * to the first slash, so "pkg:id/button" becomes "button".
 */
fun View.viewIdToName(): String? {
    val resName = try {
        resources.getResourceName(id)
    }catch (e: Exception){
        contentDescription?.toString()
    }
    resName?.let {
        return resName.drop(resName.indexOf("/") + 1)
    }
    return null
}
/**
 * Prepends "index/ClassName/" for each ancestor chain step; for example, a TextView at index 2
 * gives "2/TextView/" + path, and the view whose parent is the root adds nothing.
 */
fun View.path(path : String) : String {
    return if(this.parent != rootView && this.parent is View) (this.parent as View).path(this.getPosition().toString() + "/" + this::class.simpleName + "/" + path) else path
}

fun ViewGroup.clearView() {
    this.removeAllViews()
    var childView: View? = getChildAt(0)

    while (childView != null) {
        this.removeView(childView)
        childView = this.getChildAt(0)
    }
}

fun View.parentContainer(): View {
    var parent: View = this
    while (parent.parent is View) parent = parent.parent as View
    return parent
}

/**
 * Adds up x, which includes translation, for each level until the root's direct child.
 */
fun View.getAbsoluteLeft(): Float =
    if (this.parent == this.rootView) this.x else this.x + ((this.parent as? View)?.getAbsoluteLeft() ?: 0f)

/**
 * Also subtracts scrollY when the parent is a ScrollView, so scrolled content reports where it is
 * shown.
 */
fun View.getAbsoluteTop(): Float =
    if (this.parent == this.rootView) this.y else this.y + ((this.parent as? View)?.getAbsoluteTop() ?: 0f) - ((this.parent as? ScrollView)?.scrollY ?: 0)

@get:JvmName("absoluteLeft") val View.absoluteLeft: Float get() = getAbsoluteLeft()
@get:JvmName("absoluteTop") val View.absoluteTop: Float get() = getAbsoluteTop()

fun View.marginBottom(): Int {
    val resources = context.resources
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

/**
 * With decor height 2000, any top up to 1000 gives BOTTOM.
 */
fun View.position(activity: Activity): WidgetPlacement {
    val iconLocation = this.getAbsoluteTop()
    val displayMetrics = activity.window.decorView.height
    return if(iconLocation <= displayMetrics/2){
        WidgetPlacement.BOTTOM
    }else{
        WidgetPlacement.TOP
    }
}

/**
 * Uses a quarter of the height instead, with the choice reversed: a top of 400 against a limit of
 * 500 gives TOP.
 */
fun View.positionPopOver(activity: Activity): WidgetPlacement {
    val iconLocation = this.getAbsoluteTop()
    val displayMetrics = activity.window.decorView.height
    return if(iconLocation <= displayMetrics/4){
        WidgetPlacement.TOP
    }else{
        WidgetPlacement.BOTTOM
    }
}

fun View.navigationBarHeight(): Int {
    val resources = context.resources
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

/**
 * Matches the simple name of the view's class or of its direct superclass; a group's descendants
 * are added before the group itself.
 */
fun ViewGroup.findViewByType(tClass: String): ArrayList<Any> {
    var str = ArrayList<Any>()
    val childCount = this.childCount
    for (i in 0 until childCount) {
        val child = this.getChildAt(i)
        if (child is ViewGroup) {
            str.addAll(child.findViewByType(tClass))
        }
        if (tClass == child::class.java.simpleName || tClass == child::class.java.superclass.simpleName) {
            str.add(child)
        }
    }
    return str
}

fun View.getPosition(): Int = if (this.parent is ViewGroup) (this.parent as ViewGroup).indexOfChild(this) else 0

/**
 * Checks the view itself first, then each ancestor in turn.
 */
fun<T : ViewGroup> View.hasTypeOfParent(tClass: KClass<T>): Boolean {
    return when {
        tClass.isInstance(this) -> true
        this.parent is View -> (this.parent as View).hasTypeOfParent(tClass)
        else -> false
    }
}

/**
 * Uses the system density and truncates: 30 at density 3.0 gives 10.
 */
val Int.dp: Int get() = (this / Resources.getSystem().displayMetrics.density).toInt()

val Int.px: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()
