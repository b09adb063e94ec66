/*
 * Turns a booking-refresh response into a ZeelBooking and reopens MainActivity on that
 * appointment. The "booking" object under "response" is parsed with Gson, then sent as an extra
 * along with the SHOW_APPOINTMENT launch value, in a new task that replaces the current one.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import com.google.gson.GsonBuilder
import com.drarolia.api.ApiBase
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.MainActivity
import com.drarolia.consumer.data.ZeelBooking
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.json.JSONObject

class RefreshBookingHandler(private val activity: AppointmentDetailsActivity) : ApiHandler(activity) {

    override fun response(response: Response, responseBody: String) {
        // Any failure here, including a missing "response" or "booking" object, is caught and
        // ignored, so the current screen stays open.
        try {
            val json = JSONObject(responseBody)
            val rjo = json.optJSONObject("response")
            val bookingJson = rjo.optJSONObject("booking")
            // Gson has no built-in mapping for Joda types, so the API's DateTime and LocalDate
            // converters are registered before parsing.
            val boo = GsonBuilder()
                .registerTypeAdapter(DateTime::class.java, ApiBase.DateTimeTypeConverter())
                .registerTypeAdapter(LocalDate::class.java, ApiBase.LocalDateTypeConverter())
                .create()
                .fromJson(bookingJson.toString(), ZeelBooking::class.java)

            val intent = Intent(activity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("launchExtra", MainActivity.LaunchExtra.SHOW_APPOINTMENT)
            intent.putExtra(AppointmentDetailsActivity.KEY_BOOKING, boo)

            activity.startActivity(intent)

        } catch (e: Exception) {
        }
    }

    override fun isSimpleRequest(): Boolean {
        return true
    }
}
