/*
 * Declares the authentication contract: it exposes the current access token, handshake and
 * handshake expiration, saves a handshake together with a timestamp and optionally a code, and
 * makes suspend network calls that obtain a handshake from device identifiers or renew it with a
 * refresh token.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.Handshake
import com.brimevia.services.data.model.HandshakeExpiration
import com.brimevia.services.network.RequestResult
import com.brimevia.services.utils.JwtAccessToken

interface IAuthRepository {

    val jwtAccessToken: JwtAccessToken?

    val handshake: Handshake?

    val expiration: HandshakeExpiration?

    fun saveHandshake(handshake: Handshake?, currentTime: Long)
    fun saveHandshake(handshake: Handshake?, code: Int, currentTime: Long)
    suspend fun handshake(
        macAddress: String,
        serialNumber: String
    ): RequestResult<ApiResponse<Handshake>>

    suspend fun refresh(
        refreshToken: String
    ): RequestResult<ApiResponse<Handshake>>
}
