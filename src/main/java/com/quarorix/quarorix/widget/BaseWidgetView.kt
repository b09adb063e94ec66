/*
 * A ConstraintLayout that hosts a shared WebView showing a guide or knowledge-base page for a tour
 * step, and sizes itself to that page. Raw strings from the page arrive through
 * QuarorixEventsListener and go to BaseWidgetInteractor, which is built with webViewListener as
 * its way to inject JavaScript, report height, change steps or close. A nonzero height reported
 * after afterSanitize is set ends the loading state. The widget then hides the progress bar,
 * recomputes its width for currentPlacement and resizes for that placement. Step and dismiss
 * events go both to StepWidgetListener and to the optional ContainerWidgetListener.
 */
package com.quarorix.quarorix.widget

import android.app.Activity
import android.content.res.Configuration
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.quarorix.quarorix.R
import com.quarorix.quarorix.utils.ext.toDp
import com.quarorix.quarorix.utils.ext.width
import com.quarorix.quarorix.utils.model.TourStepsWidget
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget
import com.quarorix.quarorix.utils.model.WidgetPlacement
import com.quarorix.quarorix.utils.model.widget.ExternalAppScheme
import com.quarorix.quarorix.utils.helper.JsonHelper
import kotlin.math.roundToInt

class BaseWidgetView(
    jsonHelper: JsonHelper,
    private val activity: Activity,
    trigger: TriggerWidget?,
    tourStepsWidget: TourStepsWidget?,
    triggerDisplayRuleSetting: TriggerDisplayRuleSetting?,
    private val stepWidgetListener: StepWidgetListener,
    private val domains: List<String>
) : ConstraintLayout(activity) {

    /**
     * The methods read webView and closeButton only when they are called, so this object can be
     * built before those fields are set.
     */
    private val webViewListener: BaseWidgetInteractor.WebViewListener = object : BaseWidgetInteractor.WebViewListener {
        override fun injectJs(javaScript: String) {
            // Wrapping the script in a self-invoking function inside a javascript: URL runs it in
            // the page that is already loaded, without navigating away.
            webView?.loadUrl("javascript:(function() {$javaScript})()")
        }

        override fun updateWebViewHeight(height: Double) {
            // Rounds to the nearest pixel count, so 123.6 becomes 124.
            val heightInt = height.roundToInt()
            // Marks the height as coming from a processed page message, which setWebViewSize
            // requires before it resizes anything.
            afterSanitize = true
            setWebViewSize(null, heightInt)
        }

        override fun updateStep(currentStepId: Int, withDismiss: Boolean?) {
            stepWidgetListener.updateStep(currentStepId)
            containerWidgetListener?.onUpdateStep()
        }

        override fun onNextStep(currentStepId: Int, nextStepId: Int) {
            stepWidgetListener.onNextStep(currentStepId, nextStepId)
            containerWidgetListener?.onNextStep()
        }

        override fun webViewEvent(scheme: ExternalAppScheme, data: Map<Any, Any?>) {
            stepWidgetListener.webViewEvent(scheme, data)
        }

        override fun closeWidget() {
            this@BaseWidgetView.closeWidget()
        }

        override fun isFullscreen(displayCloseButton: Boolean) {
            closeButton.visibility = if (displayCloseButton) GONE else VISIBLE
        }
    }
    private val interactor = BaseWidgetInteractor(
        jsonHelper,
        trigger,
        tourStepsWidget,
        triggerDisplayRuleSetting,
        webViewListener
    )
    /**
     * The client is given the domain list from the constructor.
     */
    private val webViewClient = QuarorixWebViewClient(context, this, domains)
    private val webViewChromeClient = QuarorixWebChromeClient(activity, this)
    private val quarorixEventsListener = object : QuarorixEventsListener {
        override fun onWebViewEvent(data: String?) {
            interactor.sanitizeData(data)
        }
    }
    /**
     * One WebView instance is obtained through getInstance rather than created here, and it may be
     * null, so every use below goes through a safe call.
     */
    private val webView: WebView? = QuarorixWebView.getInstance(
        activity,
        webViewClient,
        webViewChromeClient,
        quarorixEventsListener
    )

    // The layout has to be inflated before the child views below are looked up
    init {
        inflate(context, R.layout.quarorix_widget_view, this)
        id = R.id.quarorix_base_widget
    }

    private val arrowTop: ImageView = findViewById(R.id.arrow_top)
    private val arrowBottom: ImageView = findViewById(R.id.arrow_bottom)
    var contentProgress: ProgressBar = findViewById(R.id.progress_content)
    var sheetToggleHorizontal: View = findViewById(R.id.sheet_toggle_horizontal)
    var sheetToggleVertical: View = findViewById(R.id.sheet_toggle_vertical)
    var closeButton: ImageButton = findViewById(R.id.widget_close_button)
    var containerWidget: ViewGroup = findViewById(R.id.view_container_widget)
    var container: ViewGroup = findViewById(R.id.view_container)

    var currentPlacement: WidgetPlacement? = null
    var isHorizontal: Boolean = true
    var closeButtonVisibility = true

    var containerWidgetListener: ContainerWidgetListener? = null
    var isOnTop: Boolean? = null
    /**
     * Fallback sheet width used by updateWidth in landscape.
     */
    var lastWidth = 250.toDp(context)
    var lastSheetHeight = 250.toDp(context)
    var lastHeight = 100
    /**
     * Stays true until the first accepted height arrives in setWebViewSize. While it is true,
     * closing is ignored and the width is fixed at 250dp.
     */
    var isLoading = true
    var afterSanitize = false

    /**
     * Must come after the findViewById fields, because loadWebView and addCloseButton use
     * container, contentProgress and closeButton. If it were placed earlier, those fields would
     * still be unset.
     */
    init {
        loadWebView()
        addCloseButton()
    }

    internal fun updateTitle() {
        interactor.updateTitle()
    }

    internal fun hideBottomWebView() {
        interactor.hideBottomWebView()
    }

    fun hideArrow() {
        arrowTop.visibility = GONE
        arrowBottom.visibility = GONE
    }

    private fun addCloseButton() {
        // Taps during loading are ignored here, and closeWidget checks isLoading again for calls
        // that come from other places.
        closeButton.setOnClickListener { if (!isLoading) closeWidget() }
        // These empty listeners make the views clickable, so taps on them are consumed instead of
        // reaching whatever lies behind the widget.
        contentProgress.setOnClickListener {}
        container.setOnClickListener {}
        containerWidget.setOnClickListener{}
    }

    fun closeWidget() {
        if (!isLoading) {
            // Clears the background to fully transparent before the container is notified and the
            // web view is cleaned.
            setBackgroundColor(0)
            containerWidgetListener?.onDismiss()
            cleanWebView()
        }
    }

    private fun loadWebView() {
        // Resets the flag so that heights reported before the new page's messages are processed
        // are ignored.
        afterSanitize = false
        var guideUrl = if (!interactor.hasKB) {
            interactor.getGuideUrl()
        } else {
            interactor.kbURL
        }
        // A URL shorter than five characters is treated as missing and replaced with a fixed error
        // page.
        if (guideUrl.length < 5){
            guideUrl = "https://www.help-center.example/404"
        }
        webView?.loadUrl(guideUrl)

        // A guide stays hidden until a height arrives, while a knowledge-base page shows
        // immediately with its close button.
        if (!interactor.hasKB){
            webView?.visibility = GONE
        }else{
            contentProgress.visibility = GONE
            closeButton.visibility = VISIBLE
        }
        // The WebView is shared, and a view can have only one parent, so addView would throw if it
        // were still attached to an earlier container.
        if (webView?.parent is ViewGroup) {
            (webView!!.parent as ViewGroup?)?.removeView(webView)
        }
        container.addView(webView)
    }

    fun updateWidth() {
        // Portrait orientation counts as horizontal, which gives full-width sheets.
        isHorizontal = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        if (isLoading) {
            layoutParams = layoutParams.apply { width = 250.toDp(context) }
        } else {
            layoutParams = layoutParams.apply {
                width = when (currentPlacement) {
                    WidgetPlacement.POPOVER -> {
                        (context as Activity).width()/4*3
                    }
                    WidgetPlacement.SHEET -> {
                        if (isHorizontal) {
                            ViewGroup.LayoutParams.MATCH_PARENT
                        } else {
                            lastWidth
                        }
                    }
                    WidgetPlacement.DIALOG -> {
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    else -> ViewGroup.LayoutParams.MATCH_PARENT

                }
            }
        }
    }


    private fun setWebViewSize(width: Double?, height: Int) {
        Log.d("Corvin", "SettingWebview $height")
        // A height of zero, or any height before afterSanitize is set, is ignored, so the widget
        // stays in its loading state.
        if (afterSanitize && height != 0) {
            isLoading = false
            // Scrolls the page back to its top so a new step starts at the beginning.
            webView?.pageUp(true)
            contentProgress.visibility = GONE
            updateWidth()
            // Arrows are shown only after setPopoverPosition has set isOnTop. While isOnTop is
            // null they stay as they are.
            isOnTop?.let {
                arrowTop.visibility = if (it) VISIBLE else GONE
                arrowBottom.visibility = if (!it) VISIBLE else GONE
            }
            webView?.visibility = VISIBLE
            closeButton.visibility = if (closeButtonVisibility.not()) GONE else VISIBLE

            // Padding is added per placement. A reported 300 becomes 320 for a popover and 340 for
            // a dialog, while a sheet gets 300 unchanged. A null placement resizes nothing.
            when (currentPlacement) {
                WidgetPlacement.POPOVER -> {
                    updatePopOverHeight(height + 20)

                }
                WidgetPlacement.SHEET -> {
                    updateSheetSize(height)
                }
                WidgetPlacement.DIALOG -> {
                    updateDialogHeight(height + 40)
                }
            }

            webView?.requestLayout()
        }
    }

    fun goToNextStep(currentStepId: Int, stepNextId: Int, nextStepId: Int) {
        interactor.goToNextStep(currentStepId, stepNextId, nextStepId)

    }

    fun cleanWebView() {
        stepWidgetListener.cleanWebView()
    }

    fun removeListener() {
        containerWidgetListener = null
    }

    /**
     * Stores the side for later use in setWebViewSize. Arrows stay hidden while the progress bar
     * is visible and appear once loading ends.
     */
    fun setPopoverPosition(onTop: Boolean, top: Float, arrowLeftPosition: Float) {
        isOnTop = onTop
        arrowTop.x = arrowLeftPosition
        // The bottom arrow is clamped to the activity width and then shifted 100 px left. With a
        // width of 1080, a position of 1200 gives 980 and a position of 500 gives 400.
        arrowBottom.x = (if(arrowLeftPosition > activity.width()) activity.width().toFloat() else arrowLeftPosition) - 100f

        if(contentProgress.visibility == View.VISIBLE){
            arrowTop.visibility = View.GONE
            arrowBottom.visibility = View.GONE
        }else{
            arrowTop.visibility = if (onTop) VISIBLE else GONE
            arrowBottom.visibility = if (onTop) GONE else VISIBLE
        }
    }

    fun updateCloseBouttonVisibility(isVisible: Boolean) {
        // While loading, the value is only stored. setWebViewSize applies it once the progress bar
        // is hidden.
        closeButtonVisibility = isVisible
        if(contentProgress.visibility != VISIBLE){
            closeButton.visibility = if (closeButtonVisibility.not()) GONE else VISIBLE
        }
    }

    fun updateSheetToggleVisibility(isVisible: Boolean) {
        sheetToggleHorizontal.visibility = if (isVisible) VISIBLE else GONE
        // Both toggles always get the same visibility.
        sheetToggleVertical.visibility = if (isVisible.not()) GONE else VISIBLE
    }

    /**
     * Callbacks to the view that holds this widget. closeWidget triggers onDismiss, and the step
     * methods of webViewListener trigger onNextStep and onUpdateStep.
     */
    interface ContainerWidgetListener {
        fun onDismiss()
        fun onNextStep()
        fun updateHeight(height: Int)
        fun onUpdateStep()
    }

    /**
     * Receives raw strings from the page, which are passed to the interactor's sanitizeData.
     */
    interface QuarorixEventsListener {
        fun onWebViewEvent(data: String?)
    }
}
