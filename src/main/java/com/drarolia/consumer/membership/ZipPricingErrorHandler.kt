/*
 * Reports whether membership pricing exists for a zip where plans came back unavailable. It passes
 * true to showMembershipUnavailable when the pricing_preview.pricing.standard object is present,
 * and false when it is absent or when the API call returns an error.
 */
package com.drarolia.consumer.membership

import android.content.Context
import com.drarolia.api.ApiHandler
import com.drarolia.api.Message
import com.drarolia.api.Response
import org.json.JSONObject

internal class ZipPricingErrorHandler(
    private val activity: MembershipPlanSelectionActivity,
    context: Context
) : ApiHandler(context) {
    override fun response(response: Response?, responseBody: String?) {
        val responseObj = JSONObject(responseBody).optJSONObject("response")
            .optJSONObject("pricing_preview")
        val hasTable = responseObj.optJSONObject("pricing")
            .optJSONObject("standard")
        val membership = responseObj.optJSONObject("pricing")
            .optJSONObject("membership")

        activity.showMembershipUnavailable(hasTable != null)
    }

    /**
     * Any API error is treated the same as missing standard pricing.
     */
    override fun apiError(message: Message?, response: retrofit.client.Response?) {
        activity.showMembershipUnavailable(false)
    }
}
