/*
 * Builds the rebooking rows from the provider response. Each entry in providers becomes a
 * therapist plus a row record holding its availabilities, priority flag and service ids. These
 * records are appended to the activity's rebookingData before the rows are redrawn. onFinished
 * then shows the main container and hides the progress indicator that LoadTimeSlotsHandler turned
 * on.
 */
package com.drarolia.consumer.membership

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelTherapist

import org.joda.time.format.DateTimeFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the therapists available for rebooking and fills the rebooking rows.
 */
class RebookingProvidersHandler(
    private val activity: TimeDatePickerActivity
) : ApiHandler(activity) {
    override fun response(response: Response?, responseBody: String?) {

        // Cleared first so the rows reflect only this response, not earlier loads.
        activity.rebookingData.clear()

        val protoSlotsOrderData = JSONObject(responseBody)
        val orderData = protoSlotsOrderData.optJSONObject("response")
        val arrayOfProvidersData: JSONArray = orderData.optJSONArray("providers")
        for (index in 0 until arrayOfProvidersData.length()) {
            val providerData = arrayOfProvidersData.optJSONObject(index)

            val therapist = ZeelTherapist()

            // The opt getters turn missing strings into empty strings and missing numbers into 0,
            // so absent fields do not stop the loop.
            therapist.fname = providerData.optString("fname")
            therapist.lname = providerData.optString("lname")
            therapist.id = providerData.optInt("id")
            therapist.sex = providerData.optString("sex")
            therapist.profile_pic = providerData.optString("profile_pic")
            therapist.profile_pic_small_path = providerData.optString("profile_pic_sm")
            therapist.rating = providerData.optInt("rating")
            therapist.license_number = providerData.optString("license_number")
            therapist.excerpt = providerData.optString("excerpt")
            therapist.employers = providerData.optString("employers")
            try {
                val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                val d = formatter.parseDateTime(providerData.optString("last_booked_dt"))
                therapist.last_booked_date = d.toLocalDate()
            } catch (e: Exception) {
                therapist.last_booked_date = null
            }

            val categories = arrayListOf<Int>()
            // A provider without services gets an empty category list.
            if (providerData.has("services")) {
                val service_ids = providerData.optJSONArray("services")
                for (n in 0 until service_ids.length()) {
                    val serviceId = service_ids.optInt(n)
                    categories.add(serviceId)
                }
            }

            // Only the exact value priority sets the flag; any other or missing level gives false.
            val isPriority = (providerData.optString("member_entourage_level") == "priority")
            val slots = providerData.optJSONArray("availabilities")
            // The third argument records whether the provider has any availabilities at all.
            activity.rebookingData.add(
                TimeDatePickerActivity.TherapistRowData(
                    therapist, slots, slots.length() > 0,
                    isPriority, categories))
        }
        activity.refreshRebookingRows()
    }

    override fun onFinished() {
        super.onFinished()
        activity.rebookTherapistTabView.findViewById<LinearLayout>(R.id.mainContainer).visibility = View.VISIBLE
        activity.rebookTherapistTabView.findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
    }

    override fun isSimpleRequest(): Boolean = true

}
