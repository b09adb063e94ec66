/*
 * Passes strings posted by page JavaScript to the events listener; with no listener, they are
 * dropped.
 */
package com.quarorix.quarorix.widget

import android.webkit.JavascriptInterface

class WebViewJavaScriptInterface(
    private val eventsListener: BaseWidgetView.QuarorixEventsListener?
) {
    @JavascriptInterface
    fun postMessage(data: String?) {
        eventsListener?.onWebViewEvent(data)
    }
}
