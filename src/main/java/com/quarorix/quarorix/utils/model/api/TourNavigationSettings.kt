/*
 * Navigation settings for a tour step, parsed by Gson: two step ids, a navigation type, and a list
 * of TourNavigation entries.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class TourNavigationSettings(
        @SerializedName("stepNextId") val stepNextId: Int?,
        @SerializedName("navigationType") val navigationType: String?,
        @SerializedName("tourNavigation") val tourNavigation: List<TourNavigation>,
        @SerializedName("followingStepId") val followingStepId: Int?)
