/*
 * Matches a CSS-like selector against a tree of DataView wrappers around Radiography scan results
 * and returns the matching views without repeats. match clears the shared matchedViews list, then
 * matchChilds walks the tree and adds each node that matchView accepts. A node is accepted when
 * all of the selector's attributes hold and, if there is a descendant selector, a direct child
 * matches it. Android views are handed to CssSelectorMatcher, while Compose nodes are checked
 * against their path, semantics text or test tag.
 */
@file:OptIn(radiography.ExperimentalRadiographyComposeApi::class)
package com.quarorix.quarorix.parser.compose

import android.util.Log
import android.view.View
import androidx.compose.ui.semantics.SemanticsModifier
import androidx.compose.ui.semantics.SemanticsProperties
import com.quarorix.quarorix.parser.CSSAttribute
import com.quarorix.quarorix.parser.CssSelector
import com.quarorix.quarorix.parser.CssSelectorMatcher
import com.quarorix.quarorix.utils.compose.DataView
import com.quarorix.quarorix.utils.ext.path
import com.quarorix.quarorix.utils.path
import radiography.ScannableView

internal class CssSelectorComposeMatcher(private val cssSelectorMatcher: CssSelectorMatcher) {
    private var matchedViews = mutableListOf<ScannableView>()

    fun match(cssSelector: CssSelector, views: List<DataView>): List<ScannableView> {
        matchedViews.clear()
        matchChilds(cssSelector, views)
        // The set drops repeated views but does not keep the order in which they were found.
        return matchedViews.toHashSet().toList()
    }

    /**
     * Each node is tested once: nodes in the list are tested here, their children in the inner
     * loop, and the recursion then starts again from the children's children.
     */
    private fun matchChilds(cssSelector: CssSelector, views: List<DataView>) {
        for (view in views) {
            if (matchView(cssSelector, view.scannableView)) {
                matchedViews.add(view.scannableView)
            }
            for (childElement in view.childs) {
                if (matchView(cssSelector, childElement.scannableView)) {
                    matchedViews.add(childElement.scannableView)
                }
                matchChilds(cssSelector, childElement.childs)
            }
        }
    }

    private fun matchView(cssSelector: CssSelector, view: ScannableView): Boolean {
        // A null result rejects the view; that happens when the selector has no attributes or
        // names an attribute this matcher does not handle.
        val attributeMatch = matchViewWithAttributes(view, cssSelector.attributes) ?: return false
        val descendantMatch =
            matchViewWithDescendant(view, cssSelector.descendant)
        // A null descendant result means there is no descendant constraint. For example, a
        // selector with text=OK and a descendant selector passes only if the text matches and some
        // direct child matches that selector.
        return attributeMatch != false && descendantMatch != false
    }

    private fun matchViewWithDescendant(
        view: ScannableView,
        descendant: CssSelector?
    ): Boolean? {
        // Returns null when there is no descendant selector and false for a view with no children;
        // the first matching child ends the search.
        var match: Boolean?
        if (descendant != null) {
            match = false
            for (childElement in view.children) {
                match = matchView(descendant, childElement)
                if (match) {
                    break
                }
            }
        } else {
            match = null
        }
        return match
    }

    private fun matchViewWithAttributes(
        view: ScannableView,
        attributes: List<CSSAttribute>?
    ): Boolean? {
        // Every attribute must be true: the first false or null result is returned at once, and an
        // empty or null list leaves null.
        var match: Boolean? = null
        attributes?.forEach { attribute ->
            match = matchAttribute(view, attribute)
            if (match != true) {
                return match
            }
        }
        return match
    }

    private fun matchAttribute(view: ScannableView, cssAttribute: CSSAttribute): Boolean? {
        return when (view) {
            is ScannableView.AndroidView -> cssSelectorMatcher.matchAttribute(
                view.view,
                cssAttribute
            )
            is ScannableView.ComposeView -> {
                // Only path, text and reuse-identifier are understood for Compose nodes; any other
                // name yields null, which rejects the view.
                when (cssAttribute.attribute) {
                    "path" -> matchWithPath(view, cssAttribute.value)
                    "text" -> matchViewWithText(view, cssAttribute.value)
                    "reuse-identifier" -> matchViewWithId(view, cssAttribute.value)
                    else -> null
                }
            }
            else -> null
        }
    }

    /**
     * Loads both the view's class and the named class by name; a load failure is logged and counts
     * as no match.
     */
    private fun matchViewWithClasses(view: View, classElement: String?): Boolean? {
        classElement?.let {
            return try {
                Class.forName(view::class.qualifiedName.toString()) == Class.forName(classElement)
            } catch (e: Exception) {
                Log.w("CssSelectorMatcher", "$e : $classElement")
                false
            }
        }
        return null
    }

    private fun matchViewWithElement(view: View, element: String?): Boolean? {
        return if (element != null) {
            element == view::class.simpleName || element == view::class.qualifiedName
        } else {
            null
        }
    }

    private fun matchViewWithId(view: ScannableView, idElement: String?): Boolean? {
        return when (view) {
            is ScannableView.AndroidView -> cssSelectorMatcher.matchViewWithId(view.view, idElement)
            is ScannableView.ComposeView -> {
                view.modifiers.filterIsInstance<SemanticsModifier>()
                    .flatMap { it.semanticsConfiguration }
                    .any {
                        it.key == SemanticsProperties.TestTag && it.value.toString() == idElement
                    }
            }
            else -> null
        }
    }

    private fun matchWithPath(view: ScannableView, path: String?): Boolean {
        // View kinds other than Android and Compose get an empty path.
        val viewPath = if (view is ScannableView.AndroidView) view.view.path("") else if (view is ScannableView.ComposeView) view.path() else ""
        if (viewPath == path) {
            Log.d("QuaroRix", "path")
        }
        return viewPath == path
    }

    private fun matchViewWithText(view: ScannableView.ComposeView, text: String?): Boolean {
        return view.modifiers.filterIsInstance<SemanticsModifier>()
            .flatMap { it.semanticsConfiguration }
            .any {
                // The text value is a list, so its string form looks like [OK]; removing every
                // bracket leaves OK to compare, and brackets inside the text itself are removed as
                // well.
                it.key == SemanticsProperties.Text &&
                        it.value.toString()
                            .replace("]", "")
                            .replace("[", "") == text
            }
    }
}
