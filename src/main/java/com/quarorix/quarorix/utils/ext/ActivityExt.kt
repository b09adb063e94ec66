/*
 * Adds Activity and Context helpers for the decor view, the screen-size class and the window width
 * and height on old and new API levels. It also launches activity-result contracts without
 * registering them ahead of time. launchWithResult registers each call under a new random key and
 * launches it at once. startActivityWithResult sends plain Intents through that same path.
 */
package com.quarorix.quarorix.utils.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID

/**
 * The cast throws ClassCastException if the decor view is not a ViewGroup.
 */
fun Activity.decorView() : ViewGroup = window.decorView as ViewGroup

/**
 * Returns true for the large and xlarge buckets, because the masked size is compared with >=.
 */
fun Context.isTablet() : Boolean =
    (this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

// Registers a one-off contract under a unique key and launches it immediately
fun <I, O> AppCompatActivity.launchWithResult(
    input: I,
    contract: ActivityResultContract<I, O>,
    onResult : (O) -> Unit,
) {
    // The random suffix gives every call its own registry key, so a second launch does not replace
    // a callback that is still waiting.
    val contractUUid = "contract_" + UUID.randomUUID()
    activityResultRegistry.register(contractUUid, contract) { onResult(it) }.launch(input)
}

fun AppCompatActivity.startActivityWithResult(input: Intent, onActivityResult: (ActivityResult) -> Unit) {
    launchWithResult(input, ActivityResultContracts.StartActivityForResult(), onActivityResult)
}


/**
 * On API 30 and above this reads the current window bounds; older versions read the display
 * metrics of the default display.
 */
fun Activity.height() : Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.currentWindowMetrics.bounds.height()
    } else {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        metrics.heightPixels
    }
}

fun Activity.width() : Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.currentWindowMetrics.bounds.width()
    } else {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        metrics.widthPixels
    }
}
