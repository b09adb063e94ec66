/*
 * Caches two values in Storage for later analytics use: the membership plan name and a booking
 * count. initData returns at once for users without an email address. Otherwise it fires two
 * independent requests whose responses can arrive in either order. Every error callback is
 * overridden with an empty body, so a failed request leaves its stored value unchanged.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Message
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.preferences.Storage
import org.json.JSONObject
import retrofit.RetrofitError
import retrofit.client.Response as RetrofitResponse

class AnalyticsUtils {
    companion object {
        fun initData(activity: Activity) {
            if (!User.getUser().hasEmailAddress()) {
                return
            }

            Api2.getMembershipStatus(object : ApiHandler(activity) {
                override fun apiError(message: Message, response: RetrofitResponse) {}

                override fun onError(error: RetrofitError) {}

                override fun onApiCallFailure(throwable: Throwable) {}

                override fun isSimpleRequest(): Boolean {
                    return true
                }

                override fun response(response: Response, responseBody: String) {
                    try {
                        // Parses the raw body directly. A missing "response" object skips the
                        // write, optString stores "" when plan_name is absent, and any parse
                        // exception is swallowed.
                        val jsonObject = JSONObject(responseBody)
                        val membershipStatus = jsonObject.optJSONObject("response")
                        if (membershipStatus != null) {
                            val planNameVal = membershipStatus.optString("plan_name")
                            Storage.getInstance(activity).putStr("plan_name", planNameVal)
                        }
                    } catch (ignored: Exception) {
                    }

                }
            })

            Api.getBookings(object : ApiHandler(activity) {
                override fun onApiCallFailure(throwable: Throwable) {}
                override fun apiError(message: Message, response: RetrofitResponse) {}
                override fun onError(error: RetrofitError) {}
                override fun isSimpleRequest(): Boolean {
                    return true
                }

                override fun response(response: Response?, responseBody: String?) {
                    // Stores the size of the bookings list, or 0 when the response or its list is
                    // null. For example, five bookings store 5 under numCompletedAppointments.
                    val count = if (response?.bookings == null) {
                        0
                    } else {
                        response.bookings.count()
                    }

                    Storage.getInstance(activity).putInt("numCompletedAppointments", count)
                }
            })


        }
    }
}
