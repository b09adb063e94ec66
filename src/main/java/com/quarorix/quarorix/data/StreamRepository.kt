/*
 * Sends a StreamRequest through StreamApi and passes the reply to manageResponse from ApiWrapper,
 * which yields the ApiResponse of StreamResponse that the caller receives.
 */
package com.quarorix.quarorix.data

import com.quarorix.quarorix.core.data.network.StreamApi
import com.quarorix.quarorix.core.data.network.StreamRequest
import com.quarorix.quarorix.core.data.network.StreamResponse
import com.quarorix.quarorix.data.network.ApiResponse
import com.quarorix.quarorix.data.network.ApiWrapper

internal class StreamRepository(private val streamApi: StreamApi) : ApiWrapper {

    suspend fun stream(params: StreamRequest): ApiResponse<StreamResponse> = manageResponse(streamApi.stream(params))
}
