/*
 * On a response, asks AppointmentDetailsActivity to refresh with the updated booking, and marks
 * the request as simple.
 */
package com.drarolia.consumer.bookingflow

import com.drarolia.api.ApiHandler
import com.drarolia.api.Response

class ExpandRequestModalHandler(private val activity: AppointmentDetailsActivity) : ApiHandler(activity) {
    override fun response(response: Response, responseBody: String) {
        activity.refreshWithUpdatedBooking()
    }

    override fun isSimpleRequest(): Boolean {
        return true
    }
}
