package com.quarorix.quarorix.widget

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.quarorix.quarorix.R
import com.quarorix.quarorix.parser.CssSelectorMatcher
import com.quarorix.quarorix.parser.CssSelectorParser
import com.quarorix.quarorix.utils.ext.decorView
import com.quarorix.quarorix.utils.ext.position
import com.quarorix.quarorix.utils.model.HighlightedElementWidget
import com.quarorix.quarorix.utils.model.TourNavigationWidget
import com.quarorix.quarorix.utils.model.TourStepsWidget
import com.quarorix.quarorix.utils.model.WidgetPlacement

/**
 * Helper class for managing widget-related operations, such as determining widget placement,
 * retrieving anchor views, and managing widget containers.
 */
class WidgetFactoryHelper {
    // Indicates whether a widget is currently opened
    var isWidgetOpened = false

    /**
     * Checks if the first highlighted element's view is positioned at the top of the screen.
     *
     * @param anchorViews List of anchor views with their associated highlighted element widgets.
     * @param activity The current activity used to compute the view position.
     * @return True if the first element is positioned at the top of the screen, otherwise false.
     */
    fun isTopHighlightedElement(
        anchorViews: List<Pair<View, HighlightedElementWidget>>,
        activity: Activity
    ): Boolean {
        // Only the first pair is checked, so with several anchors the result follows the first
        // matched view alone; an empty list gives false, since null never equals TOP.
        return anchorViews.firstOrNull()?.first?.position(activity) == WidgetPlacement.TOP
    }

    /**
     * Retrieves a list of highlighted anchor views from a tour step widget.
     *
     * This function processes a `TourStepsWidget` to find views matching the CSS selectors
     * specified in its highlighted elements. It supports both single-element and multi-element
     * selection (using the `multipleCssElements` flag).
     *
     * @param tourStepsWidget The tour step widget containing highlighted element configurations.
     * @param activity The current activity context for accessing the view hierarchy.
     * @param cssSelectorParser Parser used to convert CSS selector strings into structured formats.
     * @param cssSelectorMatcher Matcher used to find views that match the parsed CSS selectors.
     * @return A list of pairs where each pair contains:
     *         - The first element is a matched `View` from the UI hierarchy.
     *         - The second element is the corresponding `HighlightedElementWidget` configuration.
     *         If multiple elements are matched but `multipleCssElements` is false,
     *         only the first matched element is included.
     */
    fun getHighLightedAnchorViews(
        tourStepsWidget: TourStepsWidget,
        activity: Activity,
        cssSelectorParser: CssSelectorParser,
        cssSelectorMatcher: CssSelectorMatcher
    ): List<Pair<View, HighlightedElementWidget>> {
        // Pairs keep the order of highlightedElement and, within one element, the order the
        // matcher returned the views; an element may add zero, one or many pairs.
        val anchorViews = mutableListOf<Pair<View, HighlightedElementWidget>>()

        // Check if the tour step has highlighted elements
        if (tourStepsWidget.highlightedElement.isNotEmpty()) {
            // An element whose selector fails to parse, or whose activity has no decor view,
            // leaves matchedViews null and adds nothing, so it drops out of the result without an
            // error.
            tourStepsWidget.highlightedElement.forEach { highlightedElementWidget ->
                // Parse the CSS selector for the current highlighted element
                val cssSelector = cssSelectorParser.parseQuery(highlightedElementWidget.cssSelector)

                // Find the views matching the CSS selector within the activity's decor view
                val matchedViews = cssSelector?.let { selector ->
                    activity.decorView()?.let { decorView ->
                        cssSelectorMatcher.match(selector, decorView)
                    }
                }

                // With three matching views, multipleCssElements true adds three pairs that share
                // one HighlightedElementWidget, while false adds only the first.
                if (highlightedElementWidget.multipleCssElements) {
                    // Add all matched views if multiple elements are allowed
                    matchedViews?.forEach { view ->
                        anchorViews.add(Pair(view, highlightedElementWidget))
                    }
                } else {
                    // Add the first matched view if only one element is allowed
                    matchedViews?.firstOrNull { view ->
                        anchorViews.add(Pair(view, highlightedElementWidget))
                    }
                }
            }
        }

        // Elements that matched nothing leave no trace, so indexes in this list need not line up
        // with highlightedElement.
        return anchorViews
    }

    /**
     * Returns the widget container for the given activity.
     * If no container exists, it creates one and adds it to the decor view.
     *
     * @param activity The current activity.
     * @return The `ViewGroup` used to contain widgets.
     */
    fun widgetContainer(activity: Activity): ViewGroup {
        // Try to find the existing widget container in the decor view hierarchy
        return activity.decorView()?.rootView?.findViewById(R.id.quarorix_widget_container)
            ?: run {
                // If it doesn't exist, create a new WidgetContainer and add it to the decor view
                WidgetContainer(activity).also { activity.decorView()?.addView(it) }
            }
    }

    /**
     * Retrieves a list of UI element widgets along with their associated views for a given tour step widget.
     *
     * @param tourStepsWidget The widget representing the tour step, containing navigation settings.
     * @param activity The current activity, which is used to access the view hierarchy.
     * @return A list of pairs where each pair consists of:
     *         - The `View` associated with a UI element.
     *         - A `TourNavigationWidget` containing navigation and CSS selector information.
     */
    fun getUIElementWidget(
        tourStepsWidget: TourStepsWidget,
        activity: Activity?,
        cssSelectorParser: CssSelectorParser,
        cssSelectorMatcher: CssSelectorMatcher
    ): List<Pair<View, TourNavigationWidget>> {
        // Each pair points at a view found from the step's first highlighted element, not from the
        // navigation settings themselves.
        val result = mutableListOf<Pair<View, TourNavigationWidget>>()

        // The emptiness check only skips the loop; an empty settings list returns an empty result
        // either way.
        if (tourStepsWidget.tourNavigationSettings.isNotEmpty()) {
            tourStepsWidget.tourNavigationSettings.forEach { settings ->
                // One TourNavigationWidget per navigation, so each pair keeps its own parameters.
                settings.tourNavigation.forEach { navigation ->
                    val tourNavigationWidget = TourNavigationWidget()
                    tourNavigationWidget.setParams(navigation)

                    // Extract the CSS selector from the first highlighted element, if available
                    tourNavigationWidget.cssSelector =
                        tourStepsWidget.highlightedElement.firstOrNull()?.cssSelector

                    // No highlighted element means a null selector, and this settings entry adds
                    // nothing.
                    tourNavigationWidget.cssSelector?.let { cssSelector ->
                        // Parse the CSS selector into a structured format
                        val selector = cssSelectorParser.parseQuery(cssSelector)

                        // Match the parsed selector against the view hierarchy
                        val view =
                            selector?.let {
                                // A null activity or a missing decor view gives no match, so
                                // nothing is added and no error is raised.
                                activity?.decorView()?.let { decorView ->
                                    cssSelectorMatcher.match(selector, decorView)
                                }
                            }?.firstOrNull() // Get the first matching view

                        // If a matching view is found, add the tour navigation element and its associated view to the result
                        view?.let { result.add(Pair(it, tourNavigationWidget)) }
                    }
                }
            }
        }

        // Views are looked up again on each call, so the result reflects the hierarchy at call
        // time.
        return result
    }
}
