/*
 * Outcome of request or requestRetry: Success holds the value, Error the exception.
 */
package com.brimevia.services.network

sealed class RequestResult<out T> {
    data class Success<out T>(val data: T) : RequestResult<T>()
    data class Error(val error: Exception) : RequestResult<Nothing>()
}
