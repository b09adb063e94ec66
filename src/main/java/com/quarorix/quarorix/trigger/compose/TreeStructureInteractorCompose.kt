/*
 * Reads the current activity screen in two forms, a captured view/Compose tree as a string and a
 * bitmap, and finds Views or Compose nodes that match a CSS-style selector. Each lookup parses the
 * selector first. View lookups match it against the View hierarchy directly, while Compose lookups
 * first capture the tree through the repository and match against the scanned nodes. A screenshot
 * is first drawn straight from the content root and backed with a solid colour chosen by dark
 * mode. If that throws, captureView is used instead.
 */
package com.quarorix.quarorix.trigger.compose

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.drawToBitmap
import androidx.fragment.app.Fragment

import com.quarorix.quarorix.data.compose.ViewRepositoryCompose
import com.quarorix.quarorix.parser.CssSelectorMatcher
import com.quarorix.quarorix.parser.CssSelectorParser
import com.quarorix.quarorix.parser.compose.CssSelectorComposeMatcher
import com.quarorix.quarorix.utils.ext.decorView
import com.quarorix.quarorix.utils.helper.ConfigurationUtils

import radiography.ScannableView

internal class TreeStructureInteractorCompose(
    context: Context,
    private val viewRepository: ViewRepositoryCompose,
    private val cssSelectorParser: CssSelectorParser,
    private val cssSelectorMatcher: CssSelectorMatcher,
    private val cssSelectorComposeMatcher: CssSelectorComposeMatcher
) {

    /**
     * Read once at construction, so a theme change after that does not change the backdrop colour
     * used for screenshots.
     */
    val isDarkMode: Boolean = ConfigurationUtils.isDarkModeEnabled(context)

    fun captureDom(activity: Activity, fragment: Fragment? = null): String {
        // The decor view's first child is the content root; the cast to ViewGroup throws if that
        // child is a plain View.
        val root = (activity.decorView()).getChildAt(0)
        val view = viewRepository.captureDom(root as ViewGroup)
        return viewRepository.parseDom(root, view, fragment)
    }

    fun findElementByCssSelector(cssSelector: String, rootView: ViewGroup?): List<View> {
        val query = cssSelectorParser.parseQuery(cssSelector)
        // A null root or a selector that fails to parse gives an empty list instead of an error.
        return if (rootView != null && query != null) {
            cssSelectorMatcher.match(query, rootView)
        } else {
            emptyList()
        }
    }

    fun findComposeElementByCssSelector(cssSelector: String, rootView: ViewGroup?): List<ScannableView> {
        val query = cssSelectorParser.parseQuery(cssSelector)
        return if (rootView != null && query != null) {
            // The whole tree under rootView is captured again on every call before matching, so
            // each lookup costs a full scan.
            val dataView = viewRepository.captureDom(rootView)
            cssSelectorComposeMatcher.match(query, dataView)
        } else {
            emptyList()
        }
    }

    fun takeScreenShot(activity: Activity, callback: (Bitmap) -> Unit) {
        val root = activity.decorView().getChildAt(0) as ViewGroup

        var bitmap: Bitmap? = null
        try {
            // drawToBitmap throws if the view has not been laid out yet, which sends control to
            // the catch branch.
            bitmap = root.drawToBitmap(Bitmap.Config.ARGB_8888)
            // Drawing the source over an opaque black or white fill replaces any transparent areas
            // with the theme's background colour.
            bitmap = changeBackgroundColor(bitmap, if (isDarkMode) Color.BLACK else Color.WHITE)
            callback(bitmap)
        } catch (e: Exception) {
            // After the fallback, the callback may run later or not at all, depending on which
            // capture path runs.
            Log.e("ERROR", e.toString())
            captureView(root, activity.window) { bitMap ->
                bitmap = bitMap
                callback(bitMap)
            }
        }
    }

    /**
     * The result has the same size and config as src. src is recycled here, so callers must use
     * only the returned bitmap.
     */
    private fun changeBackgroundColor(src: Bitmap, color: Int): Bitmap {
        val result = Bitmap.createBitmap(src.width, src.height, src.config)
        val canvas = Canvas(result)
        canvas.drawColor(color)
        canvas.drawBitmap(src, 0f, 0f, null)
        src.recycle()
        return result
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts a request and
     * returns false, and the user's answer arrives through the activity's result callback, not
     * here.
     */
    private fun checkPermission(
        activity: Activity,
        permission: String,
        requestCode: Int
    ): Boolean {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permission),
                requestCode
            )
            return false
        }
        return true
    }

    fun captureView(
        view: View,
        window: Window,
        bitmapCallback: (Bitmap) -> Unit
    ) {
        // On API 26 and above, the view's rectangle is copied from the window's rendered surface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val locationOfViewInWindow = IntArray(2)
            // For example, a 1080x2000 view at window position (0, 63) gives the source rect (0,
            // 63, 1080, 2063).
            view.getLocationInWindow(locationOfViewInWindow)
            val x = locationOfViewInWindow[0]
            val y = locationOfViewInWindow[1]
            PixelCopy.request(
                window,
                Rect(x, y, x + view.width, y + view.height), bitmap,
                { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        bitmapCallback(bitmap)
                    }
                },
                Handler(Looper.getMainLooper())
            )
        } else {
            // Older versions draw synchronously into an RGB_565 bitmap, which has no alpha
            // channel, and call back at once.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            canvas.setBitmap(null)
            bitmapCallback(bitmap)
        }
    }
}
