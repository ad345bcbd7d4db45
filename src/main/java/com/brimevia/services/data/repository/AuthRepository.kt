/*
 * Handles device handshake and token refresh against the auth API, both through requestRetry with
 * the companion's retry settings. The resulting handshake and its absolute expiry times are stored
 * in DataPreferences. The handshake, expiration and access-token properties read shared
 * preferences again on every access, so they always reflect whatever saveHandshake last stored.
 */
package com.brimevia.services.data.repository

import com.google.gson.Gson
import com.brimevia.services.data.api.AuthApi
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.Handshake
import com.brimevia.services.data.model.HandshakeExpiration
import com.brimevia.services.network.Headers
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.requestRetry
import com.brimevia.services.utils.DataPreferences
import com.brimevia.services.utils.JwtAccessToken
import com.brimevia.services.utils.extensions.isNotNull
import com.brimevia.services.utils.extensions.secondsInMillis
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class AuthRepository(
    private val dataPreferences: DataPreferences,
    private val api: AuthApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : IAuthRepository {

    companion object {
        const val TAG = "AuthRepository"
        /**
         * Passed as numberRetry to requestRetry for both handshake and refresh.
         */
        const val AUTH_RETRY_COUNT = 3
        /**
         * Passed as retryDelay; it is an Int here, whereas the top-level constant of the same name
         * is a Double.
         */
        const val AUTH_RETRY_DELAY = 3
    }

    /**
     * Parses the stored JSON with a fresh Gson on each read; it is null when nothing is stored
     * under the key.
     */
    override val handshake: Handshake?
        get() = dataPreferences.sharedPreferences
            .getString(DataPreferences.Key.PREF_HANDSHAKE.name, null)
            ?.let {
                Gson().fromJson(it, Handshake::class.java)
            }

    override val expiration: HandshakeExpiration?
        get() = dataPreferences.sharedPreferences
            .getString(DataPreferences.Key.PREF_HANDSHAKE_EXPIRATION.name, null)
            ?.let {
                Gson().fromJson(it, HandshakeExpiration::class.java)
            }

    /**
     * Built from the stored handshake's access token, so it is null if no handshake or no token is
     * stored.
     */
    override val jwtAccessToken: JwtAccessToken?
        get() = handshake?.accessToken?.let { JwtAccessToken(it) }

    /**
     * The device's MAC address and serial number go in request headers rather than the body.
     */
    override suspend fun handshake(
        macAddress: String,
        serialNumber: String
    ): RequestResult<ApiResponse<Handshake>> {
        return requestRetry(
            numberRetry = AUTH_RETRY_COUNT,
            retryDelay = AUTH_RETRY_DELAY,
            dispatcher = dispatcher,
            block = {
                api.handshake(
                    headers = mapOf(
                        Pair(Headers.MAC_ADDRESS.value, macAddress),
                        Pair(Headers.SERIAL_NUMBER.value, serialNumber)
                    )
                )
            })
    }

    override suspend fun refresh(refreshToken: String): RequestResult<ApiResponse<Handshake>> {
        return requestRetry(
            numberRetry = AUTH_RETRY_COUNT,
            retryDelay = AUTH_RETRY_DELAY,
            dispatcher = dispatcher,
            block = { api.refresh(refreshToken = refreshToken) })
    }

    /**
     * Full save used after a handshake: it stores the handshake, its id, a flag set only when the
     * handshake is non-null, and the response code. Expiry times are absolute values, each being
     * currentTime plus a duration converted by secondsInMillis, so currentTime must use the same
     * unit as that conversion.
     */
    override fun saveHandshake(handshake: Handshake?, code: Int, currentTime: Long) {
        dataPreferences.put(DataPreferences.Key.PREF_HANDSHAKE, handshake)
        dataPreferences.putString(DataPreferences.Key.PREF_HANDSHAKE_ID, handshake?.id)
        dataPreferences.putBoolean(DataPreferences.Key.PREF_IS_HANDSHAKED, handshake.isNotNull())
        dataPreferences.putInt(DataPreferences.Key.PREF_HANDSHAKE_CODE, code)
        dataPreferences.put(
            DataPreferences.Key.PREF_HANDSHAKE_EXPIRATION,
            handshake?.let {
                // Both expiry fields share one currentTime, so they are measured from the same
                // instant.
                HandshakeExpiration(
                    expiration = it.expiresIn.secondsInMillis + currentTime,
                    refreshExpiration = currentTime + it.refreshExpiresIn.secondsInMillis
                )
            })
    }

    /**
     * Lighter overload that rewrites only the handshake and its expiration, leaving the stored id,
     * handshaked flag and code unchanged. A null handshake passes null to put for both keys.
     */
    override fun saveHandshake(handshake: Handshake?, currentTime: Long) {
        dataPreferences.put(DataPreferences.Key.PREF_HANDSHAKE, handshake)
        dataPreferences.put(
            DataPreferences.Key.PREF_HANDSHAKE_EXPIRATION,
            handshake?.let {
                HandshakeExpiration(
                    expiration = it.expiresIn.secondsInMillis + currentTime,
                    refreshExpiration = currentTime + it.refreshExpiresIn.secondsInMillis
                )
            })
    }
}
