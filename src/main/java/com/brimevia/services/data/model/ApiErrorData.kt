/*
 * Gson model of extra error details; each field stays null when its JSON key is missing.
 */
package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

data class ApiErrorData(
    @SerializedName("gracePeriod")
    val gracePeriod: Int? = null,
    @SerializedName("lock")
    val lock: Boolean? = null,
    @SerializedName("timeout")
    val timeout: Int? = null,
)
