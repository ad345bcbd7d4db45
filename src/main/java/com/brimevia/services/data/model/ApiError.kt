/*
 * Gson model of one error object in an API response. Every field is nullable and defaults to null,
 * so absent JSON keys stay null.
 */
package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("status")
    val status: ApiErrorStatus? = null,
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("additional_error_info")
    val additionalErrorInfo: String? = null,
)
