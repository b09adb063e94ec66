/*
 * Creates a stream service through ApiManager on each call, forwards the request and returns the
 * Retrofit response unchanged.
 */
package com.quarorix.quarorix.core.data.network

import com.quarorix.quarorix.data.network.ApiManager
import retrofit2.Response

class StreamApi {

    @Suppress("UNCHECKED_CAST")
    suspend fun stream(params: StreamRequest): Response<StreamResponse> {
        val api: IStreamApi = ApiManager.createRestService(
            IStreamApi::class.java,
            true
        ) as IStreamApi
        return api.stream(params)
    }
}
