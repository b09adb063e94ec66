/*
 * Connects a widget web view with native code. It resolves guide, step, placement, format and size
 * values from the optional step widget first, falling back to the trigger or display rule, and
 * builds the guide and knowledge-base URLs from them. Outgoing messages are serialized to JSON and
 * handed to the listener as JavaScript to inject. Incoming page data goes through sanitizeData,
 * which parses it on an IO coroutine and dispatches on its type to listener callbacks, mostly on
 * the main thread. A go-back event reuses the step id stored by an earlier current-step event, so
 * it does nothing until one has arrived.
 */
package com.quarorix.quarorix.widget

import android.util.Log
import com.quarorix.quarorix.utils.helper.Constants
import com.quarorix.quarorix.utils.helper.JsonHelper
import com.quarorix.quarorix.utils.model.TourStepsWidget
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget
import com.quarorix.quarorix.utils.model.WidgetPlacement
import com.quarorix.quarorix.utils.model.WidgetSize
import com.quarorix.quarorix.utils.model.widget.EventType
import com.quarorix.quarorix.utils.model.widget.ExternalAppScheme
import com.quarorix.quarorix.utils.model.widget.GoToNextStepMessage
import com.quarorix.quarorix.utils.model.widget.IframeParams
import com.quarorix.quarorix.utils.model.widget.IframeParamsMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BaseWidgetInteractor(
    private val jsonHelper: JsonHelper,
    trigger: TriggerWidget?,
    private val stepsWidget: TourStepsWidget?,
    triggerDisplayRuleSetting: TriggerDisplayRuleSetting?,
    private val webViewListener: WebViewListener
) {
    private val guideId = trigger?.guideId
    /**
     * Step widget values win over trigger values; if both are absent the id stays null.
     */
    private val stepID = stepsWidget?.stepId ?: trigger?.stepId
    private val triggerId = trigger?.triggerId
    val placement: WidgetPlacement? = stepsWidget?.widgetPlacement ?: trigger?.widgetPlacement
    private val widgetFormat = stepsWidget?.widgetFormat ?: trigger?.widgetFormat
    private val language = trigger?.language
    private val widgetSizeType: WidgetSize? = stepsWidget?.widgetSizeType ?: triggerDisplayRuleSetting?.widgetSizeType
    /**
     * In the else branch trigger is non-null, because a non-null kbFolderId implies it. With
     * language "en", folder 7 gives "<kbURL>/en/7", and no folder gives "<kbURL>/en/" with a
     * trailing slash.
     */
    val kbURL = if (trigger?.kbFolderId == null) "${trigger?.kbURL}/$language/" else "${trigger.kbURL}/$language/${trigger.kbFolderId}"

    /**
     * Null until a CURRENT_STEP event arrives.
     */
    private var currentStepId: Int? = null

    fun getGuideUrl(): String {
        // The base comes from the "quarorix.url" system property, or else Constants.BASE_URL, and
        // must end in a slash since "widget/" is appended directly. Null values appear in the URL
        // as the text "null".
        return "${System.getProperty("quarorix.url", Constants.BASE_URL)}widget/$language/$guideId/view/$stepID?widgetRuleId=$triggerId&placement=$placement&format=$widgetFormat"
    }

    /**
     * True only when neither a guide id nor a step id was resolved.
     */
    val hasKB: Boolean
        get() = guideId == null && stepID == null && kbURL != null

    fun updateTitle() {
        val iframeParams = IframeParams(
            widgetRuleId = triggerId.toString(),
            placement = placement.toString(),
            widgetSizeType = widgetSizeType.toString()
        )
        val iframeParamsMessage = IframeParamsMessage(params = iframeParams)
        val json = jsonHelper.webViewTitle(iframeParamsMessage)
        // The same JSON is exposed twice: stored in window.name under a fixed prefix, then posted
        // as a message to any origin.
        webViewListener.injectJs("window.name='quarorixWidgetParams_$json'")
        webViewListener.injectJs("window.postMessage($json,'*');")
    }

    /**
     * currentStepId is sent as frameStepId and nextStepId as toStepId.
     */
    fun goToNextStep(currentStepId: Int, stepNextId: Int, nextStepId: Int) {
        val goToNextStepMessage = GoToNextStepMessage(
            frameStepId = currentStepId,
            stepNextId = stepNextId,
            toStepId = nextStepId
        )
        val json = jsonHelper.webViewMessage(goToNextStepMessage)
        webViewListener.injectJs("window.postMessage($json,'*');")
    }

    fun hideBottomWebView() {
        // Each call appends a new style element, so repeated calls stack identical rules.
        webViewListener.injectJs("var style = document.createElement('style'); style.innerHTML = '.progressBar{display: none}'; document.head.appendChild(style);")
    }

    fun hideCloseButtonWebView() {
        webViewListener.injectJs("var style = document.createElement('style'); style.innerHTML = '.CloseButton__Close-sc-1k7gx8p-1{display: none}'; document.head.appendChild(style);")
    }

    fun sanitizeData(data: String?) {
        // Every call starts its own coroutine in a new scope not tied to any lifecycle, so
        // separate messages are handled independently.
        CoroutineScope(Dispatchers.IO).launch {
            data?.let {
                // Null or unparseable data ends the coroutine without any callback.
                val json = jsonHelper.webViewData(it) ?: return@launch
                Log.d("WEBVIEW", "WEBVIEW: $json")
                // The checks below are independent, so one message can match several branches.
                val type = json["type"] as String?
                val source = json["source"] as String?
                if (type == EventType.NEXT_STEP_CLICKED.toString() && stepsWidget != null) {
                    json.let { eventBody ->
                        val currentStepId = (eventBody["currentStepId"] as Double).toInt()
                        val nextStepId = (eventBody["nextStepId"] as Double).toInt()
                        // A next step id of zero or below is ignored.
                        if (nextStepId > 0) {
                            withContext(Dispatchers.Main) {
                                webViewListener.onNextStep(currentStepId, nextStepId)
                            }
                        }
                    }
                }
                if (type == EventType.CURRENT_STEP.toString()) {
                    val currentStepId = json["stepId"] as Double?
                    this@BaseWidgetInteractor.currentStepId = currentStepId?.toInt()

                    // With a step widget the id is only stored; otherwise the listener is told at
                    // once.
                    if (stepsWidget == null) {
                        withContext(Dispatchers.Main) {
                            this@BaseWidgetInteractor.currentStepId?.let {
                                webViewListener.updateStep(
                                    it
                                )
                            }
                        }
                    }
                }
                if (type == EventType.GO_BACK_CLICKED.toString()) {
                    withContext(Dispatchers.Main) {
                        currentStepId?.let {
                            // withDismiss is true only when a step widget is present.
                            webViewListener.updateStep(it, stepsWidget != null)
                        }
                    }
                }
                val scheme = ExternalAppScheme.value(type)
                // An unknown type maps to null, which the list does not contain, so nothing is
                // sent.
                if (ExternalAppScheme.values().contains(scheme)) {
                    withContext(Dispatchers.Main) {
                        if (scheme != null) {
                            webViewListener.webViewEvent(scheme, json.toMap())
                        }
                    }
                }
                if (source == "quarorixDataTransmission") {
                    // Unlike the other callbacks, this one runs on the IO thread.
                    webViewListener.webViewEvent(ExternalAppScheme.CustomEvent, json.toMap())
                }
                if (type == EventType.CONTENT_HEIGHT.toString()) {
                    if (json.containsKey("height")) {
                        // A height that is present but null passes the key check and is then
                        // skipped.
                        val height = json["height"] as Double?
                        withContext(Dispatchers.Main) {
                            height?.let {
                                webViewListener.updateWebViewHeight(height)
                            }
                        }
                    }
                }
                if (type == EventType.SET_IS_IMAGE_FULLSCREEN.toString()) {
                    val fullscreen = json["value"] as Boolean?
                    withContext(Dispatchers.Main) {
                        // A missing or non-true value is reported as false.
                        webViewListener.isFullscreen(fullscreen == true)
                    }
                }
                if (type == EventType.SPECIAL_ACTION.toString()) {
                    // A missing action becomes the text "null", and the match is on a substring.
                    val action = json["action"].toString()
                    if (action.contains(EventType.CLOSE_WIDGET.toString())) {
                        withContext(Dispatchers.Main) {
                            webViewListener.closeWidget()
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented by the web view host; every method except injectJs is invoked from sanitizeData.
     */
    interface WebViewListener {
        fun closeWidget()
        /**
         * withDismiss defaults to false, as in the current-step path.
         */
        fun updateStep(currentStepId: Int, withDismiss: Boolean? = false)
        fun onNextStep(currentStepId: Int, nextStepId: Int)
        fun updateWebViewHeight(height: Double)
        fun isFullscreen(displayCloseButton: Boolean)
        fun injectJs(javaScript: String)
        fun webViewEvent(scheme: ExternalAppScheme, data: Map<Any, Any?>)
    }
}
