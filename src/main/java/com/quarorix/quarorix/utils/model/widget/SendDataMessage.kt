/*
 * Message envelope that pairs a type tag, defaulting to "responseSentData", with its params
 * payload.
 */
package com.quarorix.quarorix.utils.model.widget

data class SendDataMessage(
    val type: String = "responseSentData",
    val params: SendDataMessageParams
)
