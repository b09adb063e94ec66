/*
 * Shows a web page in a full-screen activity configured through intent extras. The TITLE extra
 * fills the toolbar title, and the URL extra is loaded with JavaScript enabled. The close and back
 * buttons both finish the activity. Each page start is passed to handleUrlUpdate, which subclasses
 * override to react to particular URLs.
 */
package com.drarolia.consumer.membership

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarolia.consumer.R

open class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // Without the extra, the title view keeps the visibility set in the layout.
        val title = intent.getStringExtra(TITLE)
        if (title != null) {
            findViewById<TextView>(R.id.toolbar_title).also {
                it.visibility = View.VISIBLE
                it.text = title
            }
        }

        findViewById<RelativeLayout>(R.id.toolbarContainer).findViewById<TextView>(R.id.closeButton).also {
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                finish()
            }
        }

        // Set before loadUrl so that the first page start also reaches handleUrlUpdate.
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = handleUrlUpdate(url)
        }
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        if (intent.hasExtra(URL)) {
            // The extra must hold a string; !! throws if the key is present with a null value.
            findViewById<WebView>(R.id.webView).loadUrl(getIntent().getStringExtra(URL)!!)
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }
    }

    /**
     * Called with each URL the web view starts loading, redirects included; subclasses watch for
     * theirs.
     */
    open fun handleUrlUpdate(url: String) {}

    companion object {
        /**
         * Intent extra keys that callers use when starting this activity.
         */
        val URL = "url"
        val TITLE = "title"
    }
}
