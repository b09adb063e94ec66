/*
 * Parses the raw response body and checks for a non-empty "alternate_bids" array under "response".
 * It passes that flag and the array to setViewForBooking; if the array is absent, the flag is
 * false and the array null.
 */
package com.drarolia.consumer.bookingflow

import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import org.json.JSONObject

class AppointmentDetailsResumeHandler(private val activity: AppointmentDetailsActivity) : ApiHandler(activity) {

    override fun response(response: Response, responseBody: String) {
        val json = JSONObject(responseBody)
        val r = json.optJSONObject("response")
        val alternatesList = r.optJSONArray("alternate_bids")
        val showAlternateBids = alternatesList != null && alternatesList.length() > 0
        activity.setViewForBooking(showAlternateBids, alternatesList)
    }

    override fun isSimpleRequest(): Boolean {
        return true
    }
}
