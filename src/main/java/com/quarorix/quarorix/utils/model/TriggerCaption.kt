package com.quarorix.quarorix.utils.model

/**
 * Caption shown by pill and banner triggers, already resolved to one language; may be HTML.
 */
data class TriggerCaption(val text: String)
