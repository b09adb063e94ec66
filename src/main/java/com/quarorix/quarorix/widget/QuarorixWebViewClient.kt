/*
 * Decides where links tapped in the widget's WebView open. A URL stays in the WebView if
 * shouldHandle accepts it or its host matches an allowed domain, and only when both fail is it
 * sent to another app through an ACTION_VIEW intent. When a page finishes loading, the widget view
 * hides its bottom web view and updates its title.
 */
package com.quarorix.quarorix.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

internal class QuarorixWebViewClient(
    private val context: Context,
    private val baseWidgetView: BaseWidgetView,
    private val domains: List<String>
) : WebViewClient() {
    /**
     * A URL with no host returns false; otherwise the result is true if any configured domain
     * matches.
     */
    fun checkDomains(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase() ?: return false
        var result = false
        for (element in domains) {
            if (hostMatches(host, element))
                result = true
        }
        return result
    }

    private fun hostMatches(host: String, domain: String): Boolean {
        val expected = (Uri.parse(domain).host ?: domain).trim().trimEnd('/').lowercase()
        if (expected.isEmpty()) return false
        // The leading dot lets "docs.example.com" match "example.com" while "badexample.com" does
        // not.
        return host == expected || host.endsWith(".$expected")
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

        if (shouldHandle(request.url.toString()).not() &&
            checkDomains(request.url.toString()).not()
        ) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
            // A NEW_TASK flag is needed because the context may not be an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ContextCompat.startActivity(context, intent, null)
            return true
        }
        view.loadUrl(request.url.toString())
        return true
    }

    /**
     * Returns false if any of these substrings appears anywhere in the URL.
     */
    fun shouldHandle(url: String): Boolean {
        return !(url.contains("utm_medium=quarorix-guide") ||
                url.contains("facebook") ||
                url.contains("twitter") ||
                url.contains("x.com") ||
                url.contains("whatsapp"))
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null view returns true without loading, and a null url returns false.
        if (view != null) {
            if (url == null) {
                return false
            }
            view.loadUrl(url)
        }
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        baseWidgetView.hideBottomWebView()
        baseWidgetView.updateTitle()
    }
}
