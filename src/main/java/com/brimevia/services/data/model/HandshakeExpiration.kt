/*
 * Holds two plain Long expiry values, without Gson annotations.
 */
package com.brimevia.services.data.model

data class HandshakeExpiration(
    val expiration: Long,
    val refreshExpiration: Long,
)
