/*
 * Wraps a single screen name in a data class.
 */
package com.quarorix.quarorix.utils.model

data class ScreenInfo(val screenName: String)
