/*
 * Retrofit interface with one suspending JSON POST that sends a StreamRequest and returns the
 * whole StreamResponse.
 */
package com.quarorix.quarorix.core.data.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface IStreamApi {
    @Headers("Accept: application/json")
    @POST("/api/v1/mobile/stream")
    suspend fun stream(@Body params: StreamRequest): Response<StreamResponse>
}
