/*
 * Lays out the two plan cards once the membership status arrives: o1 fills card1 and o2 fills
 * card2. If the current plan_name is month_to_month, or the activity intent carries the rebook-tab
 * extra, card2 is set with the extra true argument, card2Disabled is set and card1 is clicked.
 * Otherwise both cards are set plainly. onFinished then hides the progress bar and shows the root
 * layout.
 */
package com.drarolia.consumer.membership

import android.view.View
import com.drarolia.api.ApiHandler
import com.drarolia.consumer.R
import com.drarolia.api.Response
import org.json.JSONObject

internal class MembershipStatusHandler(
    private val activity: MembershipPlanSelectionActivity,
    private val o1: JSONObject?,
    private val o2: JSONObject?
) : ApiHandler(activity) {
    override fun isSimpleRequest(): Boolean {
        return true
    }

    override fun response(response: Response?, responseBody: String?) {
        val obj = JSONObject(responseBody).optJSONObject("response")
        if (obj != null && obj.optString("plan_name") == "month_to_month") {
            activity.setCardWithResponseObj(o1!!, activity.card1)
            activity.setCardWithResponseObj(o2!!, activity.card2, true)
            activity.card2Disabled = true
            // The ProcessTracker flag is set true only on this branch, and both other branches
            // clear it.
            ProcessTracker.upgradingFromMonthToMonth = true
            activity.card1.callOnClick()
        } else {
            if (!activity.intent.hasExtra(MembershipPlanSelectionActivity.IS_FROM_REBOOK_TAB)) {
                activity.setCardWithResponseObj(o1!!, activity.card1)
                activity.setCardWithResponseObj(o2!!, activity.card2)
                activity.card2Disabled = false
            } else {
                activity.setCardWithResponseObj(o1!!, activity.card1)
                activity.setCardWithResponseObj(o2!!, activity.card2, true)
                activity.card2Disabled = true
                activity.card1.callOnClick()
            }
            ProcessTracker.upgradingFromMonthToMonth = false
        }
    }

    override fun onFinished() {
        activity.findViewById<View>(R.id.progressbar).visibility = View.GONE
        activity.findViewById<View>(R.id.rootLayout).visibility = View.VISIBLE
    }
}
