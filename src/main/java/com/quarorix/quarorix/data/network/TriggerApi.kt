/*
 * Wraps one suspend request that asks ApiManager for an ITriggerApi service and fetches triggers
 * for a widget, passing along identifiers taken from the tracker configuration.
 */
package com.quarorix.quarorix.data.network

import com.quarorix.quarorix.utils.model.TrackerConfiguration
import com.quarorix.quarorix.utils.model.api.WidgetResponse

import retrofit2.Response

class TriggerApi {
    /**
     * Null segment and customer ids are sent as empty strings; anonymousId is passed as is.
     */
    suspend fun getTriggers(widgetId: String, scheme: String, configuration: TrackerConfiguration): Response<WidgetResponse> = ApiManager.createRestService(
        ITriggerApi::class.java
    ).getTriggers(
        widgetId,
        scheme,
        configuration.anonymousId,
        configuration.segmentAnonymousId ?: "",
        configuration.customerId ?: ""
    )
}
