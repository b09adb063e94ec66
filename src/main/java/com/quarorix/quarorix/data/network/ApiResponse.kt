/*
 * Result of a wrapped network call: Success holds the body, ErrorMessage holds the error-body text
 * and the HTTP code, and Error holds an ApiError.
 */
package com.quarorix.quarorix.data.network

import com.quarorix.quarorix.data.network.ApiWrapper.ApiError

sealed class ApiResponse<out T> {
    data class Success<T : Any>(val data: T) : ApiResponse<T>()
    data class ErrorMessage(val errorMessage: String, val code: Int = 0) : ApiResponse<Nothing>()
    data class Error(val errorMessage: ApiError) : ApiResponse<Nothing>()
}
