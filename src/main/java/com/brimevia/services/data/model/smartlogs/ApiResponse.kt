/*
 * Carries the resource string from an API JSON response, possibly null.
 */
package com.brimevia.services.data.model.smartlogs

import com.google.gson.annotations.SerializedName

data class ApiResponse(
    @SerializedName("resource")
    val resource: String?
)
