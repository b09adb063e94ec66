/*
 * Registers the app by sending a RegisterRequest through RegisterApi and handing the reply to
 * manageResponse from ApiWrapper.
 */
package com.quarorix.quarorix.data

import com.quarorix.quarorix.data.network.ApiWrapper
import com.quarorix.quarorix.data.network.RegisterApi
import com.quarorix.quarorix.data.network.RegisterRequest

internal class RegisterRepository(private val registerApi: RegisterApi) : ApiWrapper {

    suspend fun registerApp(params: RegisterRequest) = manageResponse(registerApi.register(params))
}
