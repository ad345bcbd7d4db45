package com.brimevia.services.utils

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.brimevia.services.utils.extensions.decodeBase64toString

/**
 * Fields map to the JWT payload claim names; a claim absent from the payload stays null.
 */
data class JwtAccessToken(@SerializedName("operator_device_type_name") val deviceProfile: String? = null, @SerializedName("operator_id") val operatorId: String? = null) {
    // Reads the claims from the token's Base64 payload segment, falling back to empty claims on any failure
    constructor(accessToken: String, decoded: JwtAccessToken = kotlin.runCatching { Gson().fromJson(accessToken.split(".")[1].decodeBase64toString, JwtAccessToken::class.java) }.getOrElse { JwtAccessToken() }) : this(decoded.deviceProfile, decoded.operatorId)
}
