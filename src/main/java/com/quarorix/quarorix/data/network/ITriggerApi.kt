/*
 * Retrofit declaration of the GET call that loads widget triggers.
 */
package com.quarorix.quarorix.data.network

import com.quarorix.quarorix.utils.model.api.WidgetResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

internal interface ITriggerApi {

    @GET("/api/v2/widget/integration/mobile")
    suspend fun getTriggers(
        @Query("widgetId") widgetId: String?,
        @Query("url", encoded = true) scheme: String?,
        @Query("quarorixAnonymousId") anonymousId: String?,
        @Query("segmentAnonymousId") segmentId: String?,
        @Query("customerUserId") customerId: String?
    ): Response<WidgetResponse>
}
