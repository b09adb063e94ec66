/*
 * Pairs a View with its child DataView nodes, forming a recursive tree.
 */
package com.quarorix.quarorix.utils.model

import android.view.View

data class DataView(
    val view: View,
    val childs: List<DataView>
)
