/*
 * One navigation entry parsed by Gson: a CSS selector, interaction and navigation type strings,
 * and two integer fields, each null when its key is absent.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class TourNavigation(
        @SerializedName("cssSelector") val cssSelector: String?,
        @SerializedName("interactionType") val interactionType: String?,
        @SerializedName("multipleCssElements") val multipleCssElements: Int?,
        @SerializedName("navigationType") val navigationType: String?,
        @SerializedName("onNextStepClickElement") val onNextStepClickElement: Int?)
