/*
 * Provides implementers with a default manageResponse that maps a Retrofit Response to
 * ApiResponse.
 */
package com.quarorix.quarorix.data.network

import retrofit2.Response

interface ApiWrapper {

    fun <T> manageResponse(response: Response<T>): ApiResponse<T> {
        // A successful response with a null body becomes Error(NO_DATA), and so does a failed one
        // with no error body. Other failures become ErrorMessage with the body text and the code.
        return if (response.isSuccessful) {
            response.body()?.let {
                ApiResponse.Success(it)
            } ?: ApiResponse.Error(ApiError.NO_DATA)
        } else when (response.isSuccessful) {
            false -> response.errorBody()?.let {
                ApiResponse.ErrorMessage(it.string(), response.code())
            } ?: ApiResponse.Error(ApiError.NO_DATA)
            true -> throw NoWhenBranchMatchedException()
        }
    }

    enum class ApiError{
        NO_DATA
    }
}
