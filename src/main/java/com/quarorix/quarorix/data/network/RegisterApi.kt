/*
 * Creates a new service for each call, with the default base URL and the JSON header interceptor.
 */
package com.quarorix.quarorix.data.network

import retrofit2.Response

internal class RegisterApi {

    suspend fun register(params: RegisterRequest?): Response<RegisterResponse> {
        return ApiManager.createRestService(IRegisterApi::class.java).register(params)
    }
}
