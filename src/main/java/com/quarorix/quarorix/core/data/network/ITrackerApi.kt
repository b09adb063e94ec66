/*
 * Retrofit interface for identify and track; each returns an unexecuted Call that the caller must
 * execute or enqueue.
 */
package com.quarorix.quarorix.core.data.network

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ITrackerApi {
    @POST("/api/v1/targeting/identify")
    fun identify(@Body data: IdentifyData): Call<TrackerResponse>

    @POST("/api/v1/targeting/track")
    fun track(@Body data: TrackData): Call<TrackerResponse>
}
