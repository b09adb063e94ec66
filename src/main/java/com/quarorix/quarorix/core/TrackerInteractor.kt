/*
 * Turns identify and track calls into asynchronous Retrofit requests built from the configuration
 * that TrackerRepository stores, and all requests share one callback. That callback persists any
 * anonymous id the server returns and then tells trackerManagerListener to refresh triggers.
 */
package com.quarorix.quarorix.core

import android.util.Log

import com.quarorix.quarorix.TrackerManagerListener
import com.quarorix.quarorix.core.data.network.TrackerResponse
import com.quarorix.quarorix.data.TrackerRepository
import com.quarorix.quarorix.utils.model.TrackerConfiguration

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TrackerInteractor(private val trackerRepository: TrackerRepository) {

    var trackerManagerListener: TrackerManagerListener? = null

    /**
     * Retrofit calls onResponse for any HTTP status, so body() may be null on error responses. The
     * anonymous id is saved only when a body carries one, but the listener is notified either way.
     * Network failures are only logged.
     */
    private val trackerHandler: Callback<TrackerResponse> = object: Callback<TrackerResponse> {
        override fun onFailure(call: Call<TrackerResponse>, t: Throwable) {
            Log.d("TrackerManager", t.message + " -- " + t.localizedMessage)
        }

        override fun onResponse(call: Call<TrackerResponse>, response: Response<TrackerResponse>) {
            Log.d("TrackerManager", "Success")

            val trackerResponse = response.body()

            trackerResponse?.quarorixAnonymousId?.let {
                trackerRepository.saveAnonymousId(it)
            }

            trackerManagerListener?.onRefreshTriggers()
        }
    }

    fun identify(properties: HashMap<String, Any>) {
            trackerRepository.identify(trackerRepository.getConfiguration(), properties).enqueue(trackerHandler)
    }

    fun identify(customerId: String? = null, properties: HashMap<String, Any> = HashMap()) {
        val configuration = trackerRepository.getConfiguration()

        // A given customer id is set on the configuration used for this request and persisted;
        // with null the stored id is kept.
        if (customerId != null) {
            configuration.customerId = customerId
            trackerRepository.saveCustomerId(customerId)
        }

        trackerRepository.identify(configuration, properties).enqueue(trackerHandler)
    }

    fun track(eventName: String) {
        trackerRepository.track(trackerRepository.getConfiguration(), eventName).enqueue(trackerHandler)
    }

    fun setSegmentAnonymousId(segmentAnonymousId: String) {
        trackerRepository.saveSegmentId(segmentAnonymousId)
    }

    fun currentConfiguration(): TrackerConfiguration {
        return trackerRepository.getConfiguration()
    }
}
