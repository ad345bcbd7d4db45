/*
 * Gson-mapped holder for an optional version string read from JSON.
 */
package com.brimevia.services.data.model.box

import com.google.gson.annotations.SerializedName

data class ApiVersion(
    @SerializedName("version")
    val version: String? = null
)
