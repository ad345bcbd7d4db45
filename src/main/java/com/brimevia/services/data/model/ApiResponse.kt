/*
 * Pairs an optional payload with an optional ApiError; either may be null.
 */
package com.brimevia.services.data.model

data class ApiResponse<out T>(
    val data: T?,
    val error: ApiError?,
)
