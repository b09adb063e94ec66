/*
 * Keeps one shared WebView for the widget and hands it out through getInstance, which builds a new
 * one when none exists yet or when the activity it was built for has been destroyed. A new WebView
 * goes through initWebView once to get its layout constraints, id, JavaScript and cache settings,
 * user agent and download handler. loadWebView then runs on every call and attaches the caller's
 * clients and the JavaScript bridge. The activity field is shared with the download handler, which
 * uses it for the system service, the destination folder and the toast.
 */
package com.quarorix.quarorix.widget

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.setMargins

import com.quarorix.quarorix.R

/**
 * As an object, its fields outlive any single activity, which is why getInstance checks whether
 * the stored one is destroyed.
 */
object QuarorixWebView {

    /**
     * Activity the current WebView was created with; it stays null until the first getInstance
     * call.
     */
    private var activity: Activity? = null
    private var webView: WebView? = null

    fun getInstance(
        activity: Activity,
        webViewClient: WebViewClient,
        webViewChromeClient: WebChromeClient,
        quarorixEventsListener: BaseWidgetView.QuarorixEventsListener
    ): WebView? {
        // A live, reused WebView skips this block, so the activity passed on that call is not
        // stored.
        if (webView == null || this.activity?.isDestroyed == true) {
            webView = WebView(activity)
            this.activity = activity
            // Settings are applied only to a newly created WebView; a reused one keeps the ones it
            // already has.
            initWebView()
        }
        // Runs even on reuse, so each caller's clients replace the previous ones.
        loadWebView(webViewClient, webViewChromeClient, quarorixEventsListener)
        return webView
    }


    private fun initWebView() {
        this.webView?.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // Sets a 15 px margin on every side inside a view that otherwise fills its parent.
            setMargins(15)
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        this.webView?.id = R.id.quarorix_widget_webview
        this.webView?.isScrollContainer = false
        this.webView?.isHorizontalScrollBarEnabled = false
        this.webView?.settings?.setSupportMultipleWindows(true)
        this.webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        this.webView?.settings?.javaScriptEnabled = true
        this.webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        this.webView?.settings?.setSupportZoom(false)
        // Pages loaded here see this fixed string instead of the default WebView user agent.
        this.webView?.settings?.userAgentString = "Quarorix/MobileIntegration/Android"
        this.webView?.settings?.setSupportMultipleWindows(false)
        // Files offered by the page are saved through the system DownloadManager
        this.webView?.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            // Copies the cookies for the URL onto the download request so it carries the same
            // cookies as the page.
            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading file...")
            // The name is guessed from the URL, Content-Disposition and MIME type, and the same
            // name is used for the saved file.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            val dm = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(activity, "Downloading File", Toast.LENGTH_LONG).show()
        }
    }

    private fun loadWebView(
        webViewClient: WebViewClient,
        webViewChromeClient: WebChromeClient,
        quarorixEventsListener: BaseWidgetView.QuarorixEventsListener
    ) {
        this.webView?.webViewClient = webViewClient
        this.webView?.webChromeClient = webViewChromeClient
        // Pages call this bridge as mobileIntegration.postMessage(...); a later registration under
        // the same name replaces this one.
        this.webView?.addJavascriptInterface(WebViewJavaScriptInterface(quarorixEventsListener), "mobileIntegration")
    }
}
