/*
 * API callback for AppointmentDetailsActivity: a response closes the activity, and when the
 * request finishes the activity's progress indicator is hidden.
 */
package com.drarolia.consumer.bookingflow

import com.drarolia.api.ApiHandler
import com.drarolia.api.Response

class AltBidsTimesSectionHandler(private val activity: AppointmentDetailsActivity) : ApiHandler(activity) {
    override fun response(response: Response, responseBody: String) {
        activity.finish()
    }

    override fun onFinished() {
        super.onFinished()
        activity.showProgressIndicator(false)
    }

}
