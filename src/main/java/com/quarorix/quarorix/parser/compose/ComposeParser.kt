/*
 * Collects the Android view roots that Radiography finds under a view group. Each root is read on
 * the looper thread that owns it, and only roots that are Android views are kept.
 */
package com.quarorix.quarorix.parser.compose

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import radiography.ScanScopes
import radiography.ScannableView

internal class ComposeParser {
    fun scanCompose(viewGroup: ViewGroup): List<ScannableView> {
        val viewList = mutableListOf<ScannableView>()
        val roots = ScanScopes.singleViewScope(viewGroup).findRoots()
        for (view in roots) {
            // A root with no attached handler, or one that is not an Android view, falls back to
            // the main looper.
            val looper: Looper = (view as? ScannableView.AndroidView)?.view?.handler?.looper
                ?: Looper.getMainLooper()!!

            if (looper.thread == Thread.currentThread()) {
                if (view is ScannableView.AndroidView) {
                    viewList.add(view)
                }
            } else {
                // Collect the root on the thread that owns it, waiting at most five seconds
                val latch = CountDownLatch(1)
                Handler(looper).post {
                    if (view is ScannableView.AndroidView) {
                        viewList.add(view)
                    }
                    latch.countDown()
                }
                // On a timeout the remaining roots are skipped, and the roots gathered so far are
                // returned.
                if (!latch.await(5, TimeUnit.SECONDS)) break
            }
        }
        return viewList
    }
}
