/*
 * Wraps ITrackerApi: each method gets a service from ApiManager, packs its arguments into a
 * request object and returns the unexecuted Call.
 */
package com.quarorix.quarorix.core.data.network

import com.quarorix.quarorix.data.network.ApiManager
import retrofit2.Call
import java.util.Date

class TrackerApi {
    /**
     * Here customerId may be null, while track requires a non-null one.
     */
    fun identify(
        widgetId: String,
        anonymousId: String,
        customerId: String?,
        segmentAnonymousId: String,
        properties: HashMap<String, Any>
    ): Call<TrackerResponse> {
        val api: ITrackerApi = ApiManager.createRestService(
            ITrackerApi::class.java
        ) as ITrackerApi
        val data =
            IdentifyData(widgetId, anonymousId, customerId, segmentAnonymousId, properties)
        return api.identify(data)
    }

    fun track(
        widgetId: String,
        anonymousId: String,
        customerId: String,
        segmentAnonymousId: String,
        eventName: String,
        date: Date
    ): Call<TrackerResponse> {
        val api: ITrackerApi = ApiManager.createRestService(
            ITrackerApi::class.java
        ) as ITrackerApi
        // Arguments follow TrackData's constructor order, where date comes before event, which is
        // the reverse of this method's parameter order.
        val data = TrackData(
            widgetId,
            anonymousId,
            customerId,
            segmentAnonymousId,
            date,
            eventName
        )
        return api.track(data)
    }
}
