/*
 * Finds the views in a tree that satisfy a parsed CssSelector. match walks the tree depth-first
 * from the given view, parent before children. matchView combines per-part checks that each return
 * null when the selector leaves that part unset, and true or false otherwise. A view matches when
 * at least one part is set and none is false. Matches collect in one shared list that match clears
 * first, so the list it returns is emptied by the next call.
 */
package com.quarorix.quarorix.parser

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.quarorix.quarorix.utils.ext.path
import com.quarorix.quarorix.utils.ext.viewIdToName

class CssSelectorMatcher {
    /**
     * Filled during the recursion and handed out as is, not copied.
     */
    private val matchedViews = mutableListOf<View>()

    fun match(cssSelector: CssSelector, view: View): List<View> {
        matchedViews.clear()
        matchChilds(cssSelector, view)
        return matchedViews
    }

    private fun matchChilds(cssSelector: CssSelector, view: View): List<View> {
        if (matchView(view, cssSelector)){
            matchedViews.add(view)
        }
        if (view is ViewGroup) {
            repeat(view.childCount) {
                view.getChildAt(it)?.let { view ->
                    matchChilds(cssSelector, view)
                }
            }
        }
        return matchedViews
    }

    /**
     * For example, a selector with only an id gives null for the element, class, attribute and
     * pseudo-class checks, so the id result alone decides. A selector with every part null matches
     * no view.
     */
    private fun matchView(view: View, cssSelector: CssSelector): Boolean {
        val elementVerification = matchViewWithElement(view, cssSelector.element)
        val idVerification = matchViewWithId(view, cssSelector.idElement)
        val classVerification = matchViewWithClasses(view, cssSelector.classElement)
        val attributesVerification = matchViewWithAttributes(view, cssSelector.attributes)
        val pseudoClassVerification = matchViewWithPseudoClass(view, cssSelector, cssSelector.pseudoClass)

        val verifications = listOf(
            elementVerification,
            idVerification,
            classVerification,
            attributesVerification,
            pseudoClassVerification
        )
        // The descendant is only checked when the selector itself constrains the view
        return if(verifications.any { it != null }) {
            val descendantVerification = matchViewWithDescendant(view, cssSelector.descendant)
            (verifications + descendantVerification).all { it != false }
        }
        else false
    }

    /**
     * Returns null when there is no descendant selector, so it does not veto the match. A view that
     * cannot have children fails a descendant selector.
     */
    private fun matchViewWithDescendant(view: View, descendant: CssSelector?): Boolean? {
        // Only direct children are tried. matchView on a child applies that child's own descendant
        // link, so a chain of three selectors needs three directly nested views. A ViewGroup with
        // no children fails.
        return if(descendant != null && view is ViewGroup) {
            var descendantVerification = false
            repeat(view.childCount) { index ->
                descendantVerification = matchView(view.getChildAt(index), descendant)
                // This leaves matchViewWithDescendant itself, because repeat is inline.
                if (descendantVerification) return true
            }
            descendantVerification
        } else if (descendant != null) {
            false
        } else {
            null
        }
    }

    /**
     * Gives null for a missing or empty list, and false at the first failing pseudo-class.
     * Otherwise it gives the last result, which is never null for a present pseudo-class.
     */
    private fun matchViewWithPseudoClass(view: View, cssSelector: CssSelector, pseudoClass: List<CSSPseudoClass>?): Boolean? {
        var finalVerification: Boolean? = null
        for (i in 0 until (pseudoClass?.size ?: 0)) {
            finalVerification = matchViewWithPseudoClass(view, cssSelector, pseudoClass?.get(i))
            if (finalVerification == false) return false
        }
        return finalVerification
    }

    private fun matchViewWithPseudoClass(view: View, cssSelector: CssSelector, pseudoClass: CSSPseudoClass?): Boolean? {
        return if(pseudoClass != null) {
            when (pseudoClass.operator) {
                PseudoClassOperator.HAS -> {
                    if (view is ViewGroup) {
                        // A child must match both the class and the attributes of the pseudo class
                        var hasVerification = false
                        for (index in 0 until view.childCount) {
                            val child = view.getChildAt(index)
                            // A missing or empty attribute list gives null, which counts as false
                            // here. So a child qualifies only when its attribute check ends in
                            // true.
                            val pseudoAttrsVerification = matchViewWithAttributes(child, pseudoClass.attributes) ?: false
                            // Without a class element, only the attributes decide.
                            if (pseudoClass.classElement != null) {
                                val pseudoClassVerification = matchViewWithClasses(child, pseudoClass.classElement) ?: false
                                hasVerification = pseudoClassVerification && pseudoAttrsVerification
                            } else {
                                hasVerification = pseudoAttrsVerification
                            }
                            if (hasVerification) break
                        }
                        hasVerification
                    } else false
                }
                // These operators accept any view without inspecting it.
                PseudoClassOperator.NTH_OF_TYPE -> true
                PseudoClassOperator.WHERE -> true
                PseudoClassOperator.EQ -> true
            }
        } else null
    }

    /**
     * Gives null for a missing or empty list and false at the first failing attribute. Otherwise
     * it gives the last attribute's result, so [text][unknown] yields null even when text matched.
     */
    private fun matchViewWithAttributes(view: View, attributes: List<CSSAttribute>?): Boolean? {
        var finalVerification: Boolean? = null
        attributes?.forEach { attribute ->
            finalVerification = matchAttribute(view, attribute)
            // The return exits matchViewWithAttributes, not only the lambda, because forEach is
            // inline.
            if (finalVerification == false) return finalVerification
        } ?: return finalVerification
        return finalVerification
    }

    /**
     * Unknown attribute names give null, so they do not veto a match. For text, a TextView with no
     * operator or no value passes on type alone.
     */
    fun matchAttribute(view: View, cssAttribute: CSSAttribute): Boolean? {
        return when(cssAttribute.attribute) {
            "text" -> {
                if(view is TextView) {
                    if (cssAttribute.value != null && cssAttribute.operator != null) {
                        view.text.matches(cssAttribute.operator, cssAttribute.value)
                    } else true
                } else false
            }
            "image" -> {
                view is ImageView
            }
            "path" -> {
                matchViewByPath(view, cssAttribute.value)
            }
            "reuse-identifier" -> {
                matchViewWithId(view, cssAttribute.value)
            }
            else -> null
        }
    }

    private fun matchViewByPath(view: View, path: String?): Boolean? {
        return if (path == null || path.isEmpty()) null
        else path == view.path("")
    }

    /**
     * Both classes are resolved with Class.forName and compared for equality, so a subclass does
     * not pass. A local or anonymous class has no qualifiedName and becomes the string "null".
     * Failed lookups are logged and count as no match.
     */
    private fun matchViewWithClasses(view: View, classElement: String?): Boolean? {
        return if (classElement != null) {
            return try {
                val viewClass = Class.forName(view::class.qualifiedName.toString())
                val targetClass = Class.forName(classElement.toString())
                viewClass.equals(targetClass)
            } catch (e: Exception) {
                Log.w("CssSelectorMatcher", "$e : $classElement")
                false
            }
        } else null
    }

    private fun matchViewWithElement(view: View, element: String?): Boolean? {
        return if(element != null) {
            element == view::class.simpleName || element == view::class.qualifiedName
        } else null
    }

    /**
     * Quotes are stripped first, so a quoted and a bare id compare alike. The reuse-identifier
     * attribute also uses this check.
     */
    fun matchViewWithId(view: View, idElement: String?): Boolean? {
        return if (idElement == null || idElement.isEmpty()) null
            else idElement.replace("\"", "").equals(view.viewIdToName())
    }
}
