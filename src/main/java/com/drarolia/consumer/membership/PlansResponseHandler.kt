/*
 * Takes the plans response for a zip, fills the zip label and sends the has_table_zeelot and
 * month_to_month plan objects to the two cards. A user with an email gets a further
 * membership-status lookup, and that lookup's handler finishes the layout. Without an email, the
 * cards are set here directly. An API error whose messages mention unavailable starts a pricing
 * lookup for the same zip, and its result goes to showMembershipUnavailable.
 */
package com.drarolia.consumer.membership

import android.view.View
import android.widget.TextView
import com.google.common.base.Joiner
import com.google.common.base.Strings
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.consumer.R
import com.drarolia.api.Message
import com.drarolia.api.Response
import com.drarolia.api.User
import java.util.Locale
import org.json.JSONObject

internal class PlansResponseHandler(
    private val activity: MembershipPlanSelectionActivity,
    private val zip: String?
) : ApiHandler(activity) {
    override fun isSimpleRequest(): Boolean {
        return true
    }

    /**
     * Left empty because the layout is revealed elsewhere: by MembershipStatusHandler.onFinished
     * on the email branch, or directly in the no-email branch of response.
     */
    override fun onFinished() {
    }

    override fun response(response: Response?, responseBody: String?) {
        val obj = JSONObject(responseBody)
        val responseObj = obj.optJSONObject("response")
        val plans = responseObj.optJSONObject("plans")
        val hasTable = plans.optJSONObject("has_table_zeelot")
        val m2m = plans.optJSONObject("month_to_month")

        activity.findViewById<TextView>(R.id.zipTextView).text =
            responseObj.optString("zip")

        if (!Strings.isNullOrEmpty(User.getUser().email)) {
            val handler = MembershipStatusHandler(activity, hasTable, m2m)
            Api2.getMembershipStatus(handler)
        } else {
            activity.setCardWithResponseObj(hasTable, activity.card1)
            activity.setCardWithResponseObj(m2m, activity.card2)
            activity.card2Disabled = false
            ProcessTracker.upgradingFromMonthToMonth = false
            activity.findViewById<View>(R.id.progressbar).visibility = View.GONE
            activity.findViewById<View>(R.id.rootLayout).visibility = View.VISIBLE
        }
        // Set in both branches, even though the email branch has not yet received the membership
        // status at this point.
        MembershipPlanSelectionActivity.plansSuccessfullyLoaded = true
    }

    override fun apiError(message: Message?, response: retrofit.client.Response?) {
        if (message != null) {
            // All error values are joined with spaces and lowercased, so for example "Plan
            // Unavailable" and "Try Later" give "plan unavailable try later", which matches the
            // check below.
            val errString: String =
                Joiner.on(" ").join(message.errors.values).lowercase(Locale.getDefault())

            if (errString.contains("unavailable")) {
                Api.getPricingForZip(zip, ZipPricingErrorHandler(activity, activity.baseContext))
            }
        }
    }

    override fun onApiCallFailure(throwable: Throwable?) {
        super.onApiCallFailure(throwable)
    }

    /**
     * onFinished is empty, so a parse failure here hides the progress bar and shows the layout.
     */
    override fun onExceptionInOnResponse(responseStr: String?, e: Exception?) {
        onFinished()
        activity.findViewById<View>(R.id.progressbar).visibility = View.GONE
        activity.findViewById<View>(R.id.rootLayout).visibility = View.VISIBLE
    }
}
