package com.drarolia.consumer.bookingflow

/**
 * Dismiss callback for the expand-request modal; dismissing it changes nothing.
 */
object ExpandRequestModalDismissAction : () -> Unit {
    override fun invoke() {
        // intentionally left blank, do nothing
    }
}
