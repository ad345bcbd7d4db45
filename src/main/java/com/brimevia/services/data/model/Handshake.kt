/*
 * Gson model of a handshake reply carrying an id, token type, access and refresh tokens, and their
 * two expiry values.
 */
package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

/**
 * Fields are non-nullable with no defaults, unlike the error models.
 */
data class Handshake(
    @SerializedName("id")
    val id: String,

    @SerializedName("token_type")
    val tokenType: String,

    @SerializedName("access_token")
    val accessToken: String,

    @SerializedName("refresh_token")
    val refreshToken: String,

    @SerializedName("expires_in")
    val expiresIn: Long,

    @SerializedName("refresh_expires_in")
    val refreshExpiresIn: Long,
)
