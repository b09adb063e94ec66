/*
 * Payload for SendDataMessage that carries a single params string.
 */
package com.quarorix.quarorix.utils.model.widget

data class SendDataMessageParams(
    val params: String,
)
