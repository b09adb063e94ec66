/*
 * Receives each QuarorixEvent with optional untyped extras and data map.
 */
package com.quarorix.quarorix

interface QuarorixListener {
    fun onQuarorixEvent(event: QuarorixEvent, extras: Any? = null, data: Map<Any, Any?>? = null)
}
