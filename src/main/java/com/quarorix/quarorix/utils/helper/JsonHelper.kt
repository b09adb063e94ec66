/*
 * Serializes a tree of view descriptions to JSON with Gson, and also converts bridge messages for
 * a web view. createChildElements stores the optional fragment and then recurses through
 * createChilds. That recursion builds each node's children first, then adds its attributes,
 * superclass chain, simple class name and a frame converted with toPixelWeb. createAttributes
 * builds a route string for an activity's content frame or a fragment's root view. It extends that
 * route with the screen name held in screenInfo, so screenInfo should be set before a tree is
 * built.
 */
package com.quarorix.quarorix.utils.helper

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.quarorix.quarorix.utils.ext.absoluteLeft
import com.quarorix.quarorix.utils.ext.absoluteTop
import com.quarorix.quarorix.utils.ext.path
import com.quarorix.quarorix.utils.ext.getPosition
import com.quarorix.quarorix.utils.ext.toPixelWeb
import com.quarorix.quarorix.utils.ext.viewIdToName
import com.quarorix.quarorix.utils.model.DataView
import com.quarorix.quarorix.utils.model.ScreenInfo
import com.quarorix.quarorix.utils.model.QuarorixAttribute
import com.quarorix.quarorix.utils.model.QuarorixChildElement
import com.quarorix.quarorix.utils.model.QuarorixFrame
import com.quarorix.quarorix.utils.model.widget.GoToNextStepMessage
import com.quarorix.quarorix.utils.model.widget.IframeParamsMessage

open class JsonHelper() {

    /**
     * Read while attributes are created. A non-blank screenName is appended to existing routes as
     * a route parameter, with its slashes removed.
     */
    var screenInfo: ScreenInfo? = null
    var fragment: Fragment? = null

    internal fun webViewTitle(paramsMessage: IframeParamsMessage): String =
        Gson().toJson(paramsMessage)

    internal fun webViewMessage(message: GoToNextStepMessage): String =
        Gson().toJson(message)

    /**
     * Gson parses a JSON object into a map whose numbers come back as Double, so 1 arrives as 1.0.
     */
    fun webViewData(data: String): Map<Any, Any?>? =
        Gson().fromJson(data, Map::class.java) as Map<Any, Any?>?

    open fun quarorixChildElementToJson(childElement: QuarorixChildElement): String {
        return Gson().toJson(childElement)
    }

    /**
     * The view tree itself is not walked. Only views listed in dataViews, nested through each
     * DataView's childs, become children of rootView's node.
     */
    fun createChildElements(
        rootView: View,
        dataViews: List<DataView>,
        newFragment: Fragment? = null
    ) : QuarorixChildElement {
        fragment = newFragment

        return createChilds(rootView, dataViews)
    }

    /**
     * Recursion is depth-first and follows the DataView nesting. An empty dataViews list gives a
     * leaf node with no children.
     */
    private fun createChilds(view: View, dataViews: List<DataView>) : QuarorixChildElement {
        val childs = arrayListOf<QuarorixChildElement>()
        dataViews.forEach { dataView ->
            childs.add(createChilds(dataView.view, dataView.childs))
        }
        val attributes = createAttributes(view)
        val extendedClasses = getExtendedClasses(view)
        val element = getSimpleElementName(view)
        val frame = getFrame(view)

        return QuarorixChildElement(childs, attributes, extendedClasses, frame, element)
    }

    /**
     * Retrieves class name hierarchy of a given [view].
     *
     * @param view The [View] from which to retrieve the class name hierarchy.
     * @return A `List<String>` object that contains the extended class names, with the distinguishing
     *            period of each name replaced by a hyphen.
     */
    private fun getExtendedClasses(view: View): List<String> {
        val viewClassHierarchy = arrayListOf<String>()
        // Starts at the superclass, so the view's own class is left out. For a plain TextView the
        // list is android-view-View followed by java-lang-Object.
        var currentViewClass: Class<*>? = view.javaClass.superclass
        while(currentViewClass != null) {
            viewClassHierarchy.add(currentViewClass.name.replace(".", "-"))
            currentViewClass = currentViewClass.superclass
        }
        return viewClassHierarchy
    }


    private fun getSimpleElementName(view: View): String? {
        return view::class.simpleName
    }

    /**
     * Width and height come from the last layout pass, so a view that has not been laid out yet
     * gives 0. Position comes from the absoluteLeft and absoluteTop extensions.
     */
    private fun getFrame(view: View): QuarorixFrame {
        return QuarorixFrame(
            view.width.toPixelWeb(view.context),
            view.height.toPixelWeb(view.context),
            view.absoluteLeft.toPixelWeb(view.context),
            view.absoluteTop.toPixelWeb(view.context),
        )
    }

    private fun createAttributes(view: View): QuarorixAttribute {
        val position = view.getPosition()
        // For example, android.widget.TextView becomes android-widget-TextView. The value is null
        // for anonymous classes.
        val elementClass = view::class.qualifiedName?.replace(".", "-")
        var context: Activity? = view.context as? Activity
        var activityTitle: String? = null
        var fragment: Fragment? = null
        // FragmentManager.findFragment throws IllegalStateException when the view is not inside a
        // fragment. The empty catch then leaves fragment null, and context stays the view's
        // Activity, or null when the view's context is not an Activity.
        try {
            fragment = FragmentManager.findFragment(view)
            context = fragment.activity
        }
        catch (_: Exception) {}

        val fc = fragment?.view
        var viewRoute: String? = null
        val viewName = view::class.qualifiedName
        val project = view as? FrameLayout

        if (project?.id == android.R.id.content && context != null) {
            activityTitle = context.title.toString()
            viewRoute = "${Constants.protocol}${context.packageName}/${context::class.qualifiedName}/${viewName}?${Constants.activityClass}=${context.localClassName}"
        }
        // For the fragment's root view, the route is rebuilt with an extra fragmentClass
        // parameter, replacing any activity route set above. fragment!! cannot fail here, because
        // view can equal fc only when fc, and so fragment, is non-null.
        if (view == fc) {
            if (context != null) {
                val route = Constants.getFragmentName(fragment!!)
                viewRoute = "${Constants.protocol}${context.packageName}/${context::class.qualifiedName}/${viewName}?${Constants.activityClass}=${context.localClassName}"
                viewRoute = "${viewRoute}&${Constants.fragmentClass}=${route}"
            }
        }
        // For example, screenName "home/settings" with an existing route appends
        // &route=homesettings. A blank name or a view with no route leaves viewRoute unchanged.
        screenInfo?.screenName?.let {
            if (it.isNotBlank() && !viewRoute.isNullOrBlank()) {
                viewRoute = "$viewRoute&${Constants.route}=${it.replace("/", "")}"
            }
        }

        val viewTitle: String?
        val viewSize: Float?
        val textStyle: String?
        if(view is TextView) {
            // Text details are filled only for TextView and its subclasses such as Button.
            // textSize is in pixels, and the style is the Paint.Style name such as FILL.
            viewTitle = view.text.toString()
            viewSize = view.textSize
            textStyle = view.paint.style.toString()
        }else {
            viewTitle = null
            viewSize = null
            textStyle = null
        }
        val img = if (view is ImageView && view.drawable != null) view.drawable.toString() else null

        val viewId: String? = view.viewIdToName()?.toString()
        val nativeString: String? = null
        val dataQuarorix = view.path("")
        return QuarorixAttribute(viewId, elementClass, viewRoute, position, nativeString, viewSize, textStyle, viewTitle, null, img, null, activityTitle, dataQuarorix)
    }
}
