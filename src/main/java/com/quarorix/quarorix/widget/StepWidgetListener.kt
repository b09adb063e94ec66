/*
 * Callbacks for moving between steps by id, handling web view events tagged with an external app
 * scheme, and cleaning the web view.
 */
package com.quarorix.quarorix.widget

import com.quarorix.quarorix.utils.model.widget.ExternalAppScheme

interface StepWidgetListener {
    fun onNextStep(currentStepId: Int, nextStepId: Int, isOnTouchListener: Boolean? = false)
    fun goToNextStep(currentStepId: Int, stepNextId: Int, nextStepId: Int)
    fun updateStep(currentStepId: Int)
    fun webViewEvent(scheme: ExternalAppScheme, data: Map<Any, Any?>)
    fun cleanWebView()
}
