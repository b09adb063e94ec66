/*
 * Sends the web page's file-input requests to the system content picker and its load progress to
 * the widget's progress bar. onShowFileChooser stores the callback and launches ACTION_GET_CONTENT
 * for any MIME type through startActivityWithResult. When the activity is not an
 * AppCompatActivity, it returns false. The result lambda answers the stored callback: null on
 * cancel, or the returned Uri on success.
 */
package com.quarorix.quarorix.widget

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.quarorix.quarorix.utils.ext.startActivityWithResult

internal class QuarorixWebChromeClient(
    private val activity: Activity,
    private val baseWidgetView: BaseWidgetView,
) : WebChromeClient() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var mUploadMessage: ValueCallback<Uri>? = null

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        this.filePathCallback = filePathCallback
        super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        // Returning true tells the WebView that this client will answer the callback.
        return openImageChooserActivity()
    }

    private fun openImageChooserActivity(): Boolean {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        (activity as? AppCompatActivity)?.startActivityWithResult(intent) {
            when (it.resultCode) {
                Activity.RESULT_CANCELED -> {
                    // Null reports no selection, which the WebView needs before it can open the
                    // chooser again.
                    filePathCallback?.onReceiveValue(null)
                    return@startActivityWithResult
                }
                Activity.RESULT_OK -> {
                    val result = it.data?.data
                    @Suppress("UNCHECKED_CAST")
                    filePathCallback?.onReceiveValue(arrayOf(result) as Array<Uri>)
                    // Clearing the field after success means a later result cannot answer an
                    // already answered callback.
                    filePathCallback = null
                }
            }
        } ?: return false
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The animated setProgress overload exists only from API 24, so below it the bar is not
        // updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            baseWidgetView.contentProgress.setProgress(newProgress, true)
        }
        super.onProgressChanged(view, newProgress)
    }
}
