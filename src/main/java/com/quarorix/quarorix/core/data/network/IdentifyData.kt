/*
 * Gson body for the identify call; customerId goes out under identifyBy, and properties defaults
 * to a new empty map for each instance.
 */
package com.quarorix.quarorix.core.data.network

import com.google.gson.annotations.SerializedName

data class IdentifyData(val widgetId: String,
                   val quarorixAnonymousId: String,
                   @SerializedName("identifyBy")
                   val customerId: String? = null,
                   val segmentAnonymousId: String,
                   val properties : HashMap<String, Any> = hashMapOf())
