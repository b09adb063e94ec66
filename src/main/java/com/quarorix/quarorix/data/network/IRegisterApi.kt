/*
 * Retrofit declaration of the PUT call that sends a RegisterRequest as its JSON body.
 */
package com.quarorix.quarorix.data.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.PUT

internal interface IRegisterApi {

    @PUT("/api/v1/mobile/applications")
    suspend fun register(@Body params: RegisterRequest?): Response<RegisterResponse>
}
