/*
 * Gson-mapped tracker reply; both fields are nullable, so a JSON key that is absent leaves that
 * field null.
 */
package com.quarorix.quarorix.core.data.network

import com.google.gson.annotations.SerializedName

data class TrackerResponse (
    @SerializedName("result") val result: Boolean?,
    @SerializedName("quarorixAnonymousId") val quarorixAnonymousId: String?
)
