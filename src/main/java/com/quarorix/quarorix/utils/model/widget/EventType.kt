/*
 * Lists the event kinds, and toString gives each one's camelCase string; CLOSE_WIDGET alone
 * returns its upper-case constant name.
 */
package com.quarorix.quarorix.utils.model.widget

internal enum class EventType {
    CURRENT_STEP,
    NEXT_STEP_CLICKED,
    GO_BACK_CLICKED,
    CONTENT_HEIGHT,
    CLOSE_WIDGET,
    SPECIAL_ACTION,
    SET_IS_IMAGE_FULLSCREEN
    ;

    /**
     * Overrides the default, so name still gives the constant name if that form is needed.
     */
    override fun toString(): String =
        when (this) {
            CURRENT_STEP -> "currentStep"
            NEXT_STEP_CLICKED -> "nextStepClicked"
            GO_BACK_CLICKED -> "goBackClicked"
            CONTENT_HEIGHT -> "contentHeight"
            CLOSE_WIDGET -> "CLOSE_WIDGET"
            SPECIAL_ACTION -> "specialAction"
            SET_IS_IMAGE_FULLSCREEN -> "setIsImageFullscreen"

        }
}
