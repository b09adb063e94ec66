/*
 * Routes the user onward from the account response: the plan name decides between the summary
 * screen and the pricing choice.
 */
package com.drarolia.consumer.membership

import android.content.Intent

import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.bookingflow.ChooseYourPricing
import com.drarolia.consumer.bookingflow.SummaryActivity

import org.json.JSONObject

/**
 * Opens the summary for members on a plan, otherwise the pricing choice.
 */
class ProceedBookingFlowHandler(private val activity: TimeDatePickerActivity)
    : ApiHandler(activity) {
    override fun response(response: Response?, responseBody: String?) {
        val json = JSONObject(responseBody)
        val accountData = json.optJSONObject("response")
        // Stays null when the body has no response object, and optString yields an empty string
        // when plan_name is missing; both lead to ChooseYourPricing.
        var planType: String? = null
        if (accountData != null) {
            planType = accountData.optString("plan_name")
        }
        // Only these two plan names skip the pricing choice.
        if ((planType == "month_to_month") || (planType == "has_table_zeelot")) {
            activity.startActivity(Intent(activity, SummaryActivity::class.java))
        } else {
            activity.startActivity(Intent(activity, ChooseYourPricing::class.java))
        }
    }

    override fun isSimpleRequest(): Boolean = true

    override fun onFinished() {
        // Nothing to do when the request finishes
    }
}
