package com.drarolia.consumer.util

import android.app.Activity
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory

class ReviewUtils {
    companion object {
        /**
         * Requests review info first and launches the flow only when that request succeeds.
         */
        fun review(activity: Activity) {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo = task.result
                    // The flow's outcome is not reported to the caller, so there is no signal that
                    // a review was shown.
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        // The flow has finished; its result is not used
                    }
                } else {
                    // The request failed; only the error code is read
                    val reviewErrorCode = (task.exception as ReviewException).errorCode
                }
            }
        }
    }
}
