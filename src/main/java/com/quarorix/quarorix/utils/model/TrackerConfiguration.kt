/*
 * Mutable holder for three tracking identifiers, each defaulting to an empty string.
 */
package com.quarorix.quarorix.utils.model

data class TrackerConfiguration(
    var anonymousId: String = "",
    var customerId: String? = "",
    var segmentAnonymousId: String? = ""
)
