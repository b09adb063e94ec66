/*
 * Gson body for the track call; customerId goes out as identifyBy, and date defaults to the moment
 * the object is built.
 */
package com.quarorix.quarorix.core.data.network

import com.google.gson.annotations.SerializedName
import java.util.Date

data class TrackData(val widgetId: String,
                   val quarorixAnonymousId: String,
                   @SerializedName("identifyBy")
                   val customerId: String,
                   val segmentAnonymousId: String,
                   val date: Date = Date(),
                   val event: String)
