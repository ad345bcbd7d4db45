/*
 * Gson model carrying a device MAC address and a notification token under snake_case JSON keys.
 */
package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

data class AgnosticData(
    @SerializedName("mac_address")
    val macAddress: String,
    @SerializedName("pushy_token")
    val notificationToken: String
)
