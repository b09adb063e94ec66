/*
 * Mutable navigation record whose fields all default to null, so partial instances can be built
 * and then merged field by field into an existing one.
 */
package com.quarorix.quarorix.utils.model

/**
 * The fields are var, so a merge changes this instance in place, and its data-class equals and
 * hashCode change with it.
 */
data class TourNavigationWidget(
    var stepNextId: Int? = null,
    var cssSelector: String? = null,
    var interactionType: String? = null,
    var multipleCssElements: Int? = null,
    var navigationType: String? = null,
    var onNextStepClickElement: Int? = null,
    var followingStepId: Int? = null
) {
    // Copies only the non-null values of the given widget into this one
    fun setParams(it: TourNavigationWidget) {
        // A null in the source never clears a field: with this.stepNextId 3, a source value of
        // null keeps 3, while a source value of 5 sets 5.
        it.stepNextId?.let { value -> this.stepNextId = value }
        it.cssSelector?.let { value -> this.cssSelector = value }
        it.interactionType?.let { value -> this.interactionType = value }
        it.multipleCssElements?.let { value -> this.multipleCssElements = value }
        it.navigationType?.let { value -> this.navigationType = value }
        it.onNextStepClickElement?.let { value -> this.onNextStepClickElement = value }
        it.followingStepId?.let { value -> this.followingStepId = value }
    }
}
