/*
 * Captures a screen's view tree, with classic Android views and Compose nodes mixed, as a nested
 * DataView list, and turns such a list into a JSON string. captureDom scans the given ViewGroup
 * with ComposeParser and walks only the first scanned root. parseDom passes the root view, a
 * captured list and an optional fragment to JsonHelperCompose, which builds the child elements and
 * serializes them.
 */
@file:OptIn(radiography.ExperimentalRadiographyComposeApi::class)
package com.quarorix.quarorix.data.compose

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.quarorix.quarorix.parser.compose.ComposeParser
import com.quarorix.quarorix.utils.compose.DataView
import com.quarorix.quarorix.utils.compose.JsonHelperCompose
import radiography.ScannableView

internal class ViewRepositoryCompose(
    private val jsonHelperCompose: JsonHelperCompose = JsonHelperCompose(),
    private val composeParser: ComposeParser = ComposeParser()
) {

    fun captureDom(viewGroup: ViewGroup): List<DataView> {
        return findComposeViews(composeParser.scanCompose(viewGroup), mutableListOf())

    }

    fun parseDom(rootView: View, dom: List<DataView>, fragment: Fragment? = null): String {
        val childElement = jsonHelperCompose.createChildElements(rootView, dom, fragment)
        return jsonHelperCompose.quarorixChildElementToJson(childElement)
    }


    private fun findComposeViews(
        rootViews: List<ScannableView>,
        views: MutableList<DataView>
    ): List<DataView> {
        // first() throws NoSuchElementException when the scan returns no roots. The root itself is
        // never added to the list, only its descendants.
        findComposeChilds(rootViews.first(), views)
        return views
    }

    // Collects Android and Compose children recursively, each with its own subtree
    private fun findComposeChilds(
        scannableView: ScannableView,
        views: MutableList<DataView>
    ): List<DataView> {
        scannableView.children.forEach {
            val subViews = if(it.children.count() > 0)
                findComposeChilds(it, mutableListOf())
            else
                mutableListOf<DataView>()
            // A node of any other ScannableView kind is dropped here, along with the subtree
            // already collected for it above.
            when (it) {
                is ScannableView.AndroidView -> views.add(DataView(it, subViews))
                is ScannableView.ComposeView -> views.add(DataView(it, subViews))
            }
        }
        return views
    }


}
