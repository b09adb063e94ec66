/*
 * Tree node that pairs a scanned view with its child nodes.
 */
package com.quarorix.quarorix.utils.compose

import radiography.ScannableView

public data class DataView(val scannableView: ScannableView, val childs: List<DataView>)
