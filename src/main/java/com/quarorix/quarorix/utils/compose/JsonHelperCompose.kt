/*
 * Turns a hierarchy of Android views and Compose nodes into a tree of QuarorixChildElement records
 * that Gson can write as JSON. createChildElements is the entry point: it records the fragment and
 * context, detaches the two Quarorix overlay containers from the root, and starts the recursive
 * createChilds walk. Each node gets its own attributes, its class chain and an on-screen frame
 * converted with toPixelWeb. Compose frames read currentContext, so createChildElements must run
 * before any Compose node is processed.
 */
@file:OptIn(radiography.ExperimentalRadiographyComposeApi::class)
package com.quarorix.quarorix.utils.compose

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsModifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.quarorix.quarorix.R
import com.quarorix.quarorix.utils.left
import com.quarorix.quarorix.utils.path
import com.quarorix.quarorix.utils.top
import com.quarorix.quarorix.utils.ext.toPixelWeb
import com.quarorix.quarorix.utils.ext.getAbsoluteLeft
import com.quarorix.quarorix.utils.ext.getAbsoluteTop
import com.quarorix.quarorix.utils.ext.getPosition
import com.quarorix.quarorix.utils.ext.viewIdToName
import com.quarorix.quarorix.utils.ext.path
import com.quarorix.quarorix.utils.helper.Constants
import com.quarorix.quarorix.utils.helper.JsonHelper
import radiography.ScannableView

class JsonHelperCompose: JsonHelper() {

    /**
     * Set only by createChildElements; the Compose branch of createChilds dereferences it with !!,
     * so it must be non-null before that branch runs.
     */
    private var currentContext: Context? = null

    fun quarorixChildElementToJson(childElement: QuarorixChildElement): String {
        // Serializes the whole nested tree, children included, with a new Gson instance on each
        // call.
        return Gson().toJson(childElement)
    }

    /**
     * The overlay containers are removed from rootView before the walk, so their views never show
     * up in the captured tree.
     */
    @JvmName("createComposeChildElements") fun createChildElements(rootView: View, dataViews: List<DataView>, newFragment: Fragment? = null): QuarorixChildElement {
        this.fragment = newFragment
        currentContext = rootView.context
        val quarorixTriggerContainer = rootView.findViewById<View>(R.id.quarorix_trigger_container)
        val quarorixWidgetContainer = rootView.findViewById<View>(R.id.quarorix_widget_container)
        (rootView as ViewGroup).removeView(quarorixTriggerContainer)
        rootView.removeView(quarorixWidgetContainer)
        return createChilds(ScannableView.AndroidView(rootView), dataViews, 0)
    }

    /**
     * The children come from dataViews and each DataView's own childs list, not from layout
     * itself. Each child's index in that list becomes its fallback position, and the root is given
     * 0.
     */
    private fun createChilds(layout: ScannableView, dataViews: List<DataView>, currentPosition: Int = 0): QuarorixChildElement {

        val childElements: MutableList<QuarorixChildElement> = arrayListOf()
        dataViews.forEachIndexed { index, dataView ->
            childElements.add(
                createChilds(dataView.scannableView, dataView.childs, index)
            )
        }

        val attribute = createAttributes(layout, currentPosition)

        val compose = this

        val extendedClasses = getExtendedClasses(layout)

        // The type is the Compose displayName, the concrete Android view class name, or else the
        // ScannableView subclass name, as with ChildRenderingError.
        val currentClass = if (layout is ScannableView.ComposeView) layout.displayName else if (layout is ScannableView.AndroidView) layout.view::class.simpleName else layout::class.simpleName

        // Nodes that are neither Android views nor Compose nodes get a null frame.
        val frame = when (layout) {
            is ScannableView.AndroidView -> {
                // Pixel conversion for web
                QuarorixFrame(width = layout.view.width.toPixelWeb(layout.view.context), height = layout.view.height.toPixelWeb(layout.view.context), left = layout.view.getAbsoluteLeft().toPixelWeb(layout.view.context), top = layout.view.getAbsoluteTop().toPixelWeb(layout.view.context))
            }
            is ScannableView.ComposeView -> {
                QuarorixFrame(width = layout.width.toPixelWeb(currentContext!!), height = layout.height.toPixelWeb(currentContext!!), left = layout.left.toPixelWeb(currentContext!!).toFloat(), top = layout.top.toPixelWeb(currentContext!!).toFloat())
            }
            else -> {
                null
            }
        }

        return QuarorixChildElement(childElements = childElements, attributes = attribute, classes = extendedClasses, frame = frame, type = currentClass)
    }

    /**
     * For Android views this collects only the superclasses, not the view's own class, with dots
     * turned into dashes. For example, a plain android.widget.TextView yields android-view-View
     * and then java-lang-Object.
     */
    private fun getExtendedClasses(layout: ScannableView): List<String> {
        val extendedClasses: MutableList<String> = arrayListOf()
        if(layout is ScannableView.AndroidView) {
            var superClass: Class<*>? = layout.view::class.java.superclass
            while (superClass != null) {
                extendedClasses.add(superClass.name.replace(".", "-"))
                superClass = superClass.superclass
            }
        } else if(layout is ScannableView.ComposeView) {
            extendedClasses.add(layout.displayName)
        }
        return extendedClasses
    }

    private fun createAttributes(layout: ScannableView, indexPosition: Int): QuarorixAttribute {
        val position: Int
        val context: Context?

        if (layout is ScannableView.AndroidView) {
            // Android views use getPosition(). Compose and other nodes use the index that
            // createChilds passed in.
            position = layout.view.getPosition()
            context = layout.view.context
        } else {
            position = indexPosition
            context = null
        }
        var fragment: Fragment? = null
        var activity = context as? Activity

        // FragmentManager.findFragment throws when the view has no fragment. In that case the
        // assignment below is skipped and the activity cast from the context is kept. When a
        // fragment is found, its activity replaces the cast.
        try {
            if(layout is ScannableView.AndroidView) {
                fragment = FragmentManager.findFragment<Fragment>(layout.view)
            }
            activity = fragment?.activity
        } catch (_: Exception) {
            // Root element may be out of a fragment
        }
        // These are ScannableView subclass names such as AndroidView or ComposeView, not the
        // wrapped view's class.
        val className = layout::class.simpleName
        var reuseIdentifier = layout::class.simpleName?.replace(".", "-")

        var viewTitle: String? = null
        var pageURL: String? = null

        if (layout is ScannableView.AndroidView) {
            val parentView = layout.view.parent
            // A page URL is built only for the direct child of the activity's content frame. A
            // fragment's root view then overwrites it with the same base plus its fragmentClass
            // parameter.
            if (parentView is FrameLayout && parentView.id == android.R.id.content && activity != null) {
                viewTitle = activity.title.toString()
                pageURL = "android-material://" + activity.packageName + "/" + activity::class.qualifiedName + "/" + className + "?activityClass=" + activity.localClassName
            }
            if(layout.view == fragment?.view && activity != null) {
                val fragmentName = Constants.getFragmentName(fragment)
                pageURL = "android-material://" + activity.packageName + "/" + activity::class.qualifiedName + "/" + className + "?activityClass=" + activity.localClassName
                pageURL+= "&fragmentClass=$fragmentName"
            }
        }

        val screenName = screenInfo?.screenName
        if (!screenName.isNullOrBlank() && !pageURL.isNullOrBlank()) {
            // Slashes are stripped from the route, so "home/detail" becomes "homedetail". A
            // non-blank pageURL already contains "?", so "&" is the right separator.
            pageURL += "&route=${screenName.replace("/", "")}"
        }
        var textTitle: String? = null
        var fontSize: Float? = null
        var style: String? = null
        if (layout is ScannableView.AndroidView && layout.view is TextView) {
            textTitle = (layout.view as TextView).text.toString()
            // TextView.textSize is in raw pixels and is not passed through toPixelWeb.
            fontSize = (layout.view as TextView).textSize
            style = (layout.view as TextView).paint.style.toString()
        }

        var imageFingerprint: String? = null

        if (layout is ScannableView.AndroidView && layout.view is ImageView) {
            if ((layout.view as ImageView).drawable != null) {
                // The fingerprint is only the drawable's toString() text and is left null when
                // there is no drawable.
                imageFingerprint = (layout.view as ImageView).drawable.toString()
            }
        }
        
        var quarorixId: String? = null

        when (layout) {
            is ScannableView.AndroidView -> { quarorixId = layout.view.viewIdToName()?.toString() }
            is ScannableView.ComposeView -> { quarorixId = layout.displayName }
            is ScannableView.ChildRenderingError -> { quarorixId = layout.displayName }
        }

        // The semantics entries are applied in iteration order and later ones overwrite earlier
        // ones. If a node has both TestTag and ContentDescription, the id comes from whichever
        // appears last.
        if (layout is ScannableView.ComposeView) {
            val modifiersToMap = layout.modifiers
                .filterIsInstance<SemanticsModifier>()
                .flatMap { it.semanticsConfiguration }

            modifiersToMap.forEach {
                val statePropertyKey = it.key
                val value = it.value


                when (statePropertyKey) {
                    SemanticsProperties.TestTag -> {
                        // set Compose test tag as QuarorixID if exist
                        quarorixId = value.toString()
                    }

                    SemanticsProperties.Text -> {
                        // set Compose text as text if exist
                        textTitle = value.toString()
                        // Text nodes get the property name as their class. A Role entry processed
                        // later can still replace it.
                        reuseIdentifier = SemanticsProperties.Text.name
                    }

                    SemanticsProperties.EditableText -> {
                        // set Compose editable text as text if exist
                        textTitle = value.toString()
                    }

                    SemanticsProperties.ContentDescription -> {
                        // set Compose content description as QuarorixID if exist
                        quarorixId = value.toString()
                    }


                    SemanticsProperties.Role -> {
                        // Only these six roles replace the class. Any other role leaves the
                        // current reuseIdentifier unchanged.
                        reuseIdentifier = when (value) {
                            androidx.compose.ui.semantics.Role.Button -> androidx.compose.ui.semantics.Role.Button.toString()
                            androidx.compose.ui.semantics.Role.Checkbox -> androidx.compose.ui.semantics.Role.Checkbox.toString()
                            androidx.compose.ui.semantics.Role.Switch -> androidx.compose.ui.semantics.Role.Switch.toString()
                            androidx.compose.ui.semantics.Role.RadioButton -> androidx.compose.ui.semantics.Role.RadioButton.toString()
                            androidx.compose.ui.semantics.Role.Tab -> androidx.compose.ui.semantics.Role.Tab.toString()
                            androidx.compose.ui.semantics.Role.Image -> androidx.compose.ui.semantics.Role.Image.toString()
                            else -> reuseIdentifier
                        }
                    }
                }
            }
        }

        val path = when (layout) {
            is ScannableView.AndroidView -> layout.view.path("")
            is ScannableView.ComposeView -> layout.path()
            else -> ""
        }
        // Font name, i18n text and nib name are always sent as null from this class.
        return QuarorixAttribute(
            id = quarorixId,
            className = reuseIdentifier,
            pageURL = pageURL,
            position = position,
            fontName = null,
            fontSize = fontSize,
            fontStyle = style,
            text = textTitle,
            textI18n = null,
            imageFingerprint = imageFingerprint,
            viewControllerNibName = null,
            viewTitle = viewTitle,
            path = path
        )
    }
}
