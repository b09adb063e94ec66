/*
 * Gives the trigger manager three services over the app's view tree: serializing the hierarchy to
 * a string through the view repository, finding views that match a CSS-like selector, and
 * capturing a bitmap of the activity's content. A screenshot first draws the first child of the
 * decor view straight into a bitmap and lays it over a solid background chosen by the dark-mode
 * setting. If drawing throws, it falls back to copying the window's pixels. Results come back
 * through a callback because the fallback path may finish later on the main looper.
 */
package com.quarorix.quarorix.trigger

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

import com.quarorix.quarorix.data.ViewRepository
import com.quarorix.quarorix.parser.CssSelectorMatcher
import com.quarorix.quarorix.parser.CssSelectorParser
import com.quarorix.quarorix.utils.ext.decorView
import com.quarorix.quarorix.utils.helper.ConfigurationUtils

internal class TreeStructureInteractor(
    private val context: Context,
    private val viewRepository: ViewRepository,
    private val cssSelectorParser: CssSelectorParser,
    private val cssSelectorMatcher: CssSelectorMatcher
) {

    /**
     * Read once, when the interactor is built; takeScreenShot uses it to choose black or white as
     * the backdrop behind the drawn content.
     */
    private val isDarkMode = ConfigurationUtils.isDarkModeEnabled(context)

    /**
     * Works in two steps: captureDom collects the views under appView, then parseDom turns that
     * list and the optional fragment into the string that TriggerManager compares with lastStream.
     */
    fun captureDom(activity: Activity, fragment: Fragment? = null, appView : ViewGroup): String {
        val listViews = viewRepository.captureDom(appView)
        return viewRepository.parseDom(appView, listViews, fragment)
    }

    /**
     * Returns an empty list when there is no root view or when parseQuery cannot parse the
     * selector and returns null, so callers treat "bad selector" the same as "nothing matched".
     */
    fun findElementByCssSelector(cssSelector: String, rootView: ViewGroup?): List<View> {
        val selector = cssSelectorParser.parseQuery(cssSelector)
        return if (rootView != null && selector != null) {
            cssSelectorMatcher.match(selector, rootView)
        } else listOf()
    }

    fun takeScreenShot(activity: Activity, callback: (Bitmap?) -> Unit) {
        val viewGroup = (activity.decorView().getChildAt(0) as ViewGroup)
        var bitmap: Bitmap? = null
        try {
            bitmap =
                viewGroup.drawToBitmap(Bitmap.Config.ARGB_8888)
            // changeBackgroundColor recycles the bitmap it is given, so from this point only the
            // returned bitmap may be used. Painting onto an opaque colour means areas the views
            // left transparent show black or white in the JPEG.
            bitmap = changeBackgroundColor(bitmap, if(isDarkMode) Color.BLACK else Color.WHITE)
            callback(bitmap)
        } catch (_: Exception) {
            // Drawing the view failed, copy the pixels from the window instead
            if (viewGroup.width <= 0 || viewGroup.height <= 0) {
                callback(null)
                return
            }
            val window: Window = activity.window
            captureView(viewGroup, window) {
                bitmap = it
                callback(bitmap)
            }
        }
    }

    /**
     * On API 26 and above, PixelCopy copies the view's rectangle out of the window and delivers
     * the bitmap on the main looper, but only when the result is SUCCESS. A failed copy or a
     * caught IllegalArgumentException never calls bitmapCallback. Older versions draw the view
     * into an RGB_565 bitmap synchronously. For example, a 1080x1920 view at window offset (0, 63)
     * copies Rect(0, 63, 1080, 1983).
     */
    private fun captureView(view: View, window: Window, bitmapCallback: (Bitmap) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val bitmap: Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val locationOfViewInWindow = IntArray(2)
            view.getLocationInWindow(locationOfViewInWindow)
            try {
                PixelCopy.request(
                    window,
                    Rect(
                        locationOfViewInWindow[0], locationOfViewInWindow[1],
                        locationOfViewInWindow[0] + view.width,
                        locationOfViewInWindow[1] + view.height
                    ),
                    bitmap,
                    { copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            bitmapCallback(bitmap)
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
            } catch (e: IllegalArgumentException) {
                Log.e("ERROR", e.toString())
            }
        } else {
            val bitmap =
                Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            canvas.setBitmap(null)
            bitmapCallback(bitmap)
        }
    }

    /**
     * Creates a bitmap with the same size and config, fills it with color, then draws source at
     * (0, 0) on top so any transparent pixels take that colour. Source is recycled, so callers
     * must not touch it afterwards.
     */
    private fun changeBackgroundColor(source: Bitmap, color: Int): Bitmap {
        val returnedBitmap = Bitmap.createBitmap(source.width, source.height, source.config)
        val canvas = Canvas(returnedBitmap)
        canvas.drawColor(color)
        canvas.drawBitmap(source, 0f, 0f, null)

        source.recycle()
        return returnedBitmap
    }

    /**
     * Returns true when the permission is already granted. Otherwise it asks the system for the
     * permission and returns false at once; the user's answer arrives later through the activity's
     * permission-result callback, tagged with requestCode.
     */
    private fun checkPermission(activity: Activity, permission: String, requestCode: Int): Boolean {
        val permissionCheck = ContextCompat.checkSelfPermission(activity, permission)
        return if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permission),
                requestCode
            )
            false
        } else {
            true
        }
    }
}
