/*
 * Attaches a bearer access token to every outgoing OkHttp request, getting or renewing a handshake
 * when needed. intercept checks connectivity and compares the stored handshake's expiration times
 * with the current time. From that it picks one of three paths: send the request as is, refresh
 * the token, or run a full device handshake. handshake() calls the auth repository and records
 * each outcome through saveHandshake. It then either replays the request with the new token or
 * turns the API error into a synthetic response. The repositories come from Koin.
 */
package com.brimevia.services.network

import android.content.Context
import android.net.TrafficStats
import android.util.Log

import com.brimevia.services.data.model.ApiErrorStatus
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.Handshake
import com.brimevia.services.data.model.HandshakeExpiration
import com.brimevia.services.data.repository.IAuthRepository
import com.brimevia.services.data.repository.ITimeRepository
import com.brimevia.services.model.IDeviceModel
import com.brimevia.services.utils.extensions.errorData
import com.brimevia.services.utils.extensions.hasInternet
import com.brimevia.services.utils.extensions.orFalse
import com.brimevia.services.utils.extensions.toJson

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AuthInterceptor(private val context: Context, private val device: IDeviceModel) : Interceptor, KoinComponent {

    companion object {
        const val TAG = "AuthInterceptor"
    }

    private val authRepository: IAuthRepository by inject()
    private val timeRepository: ITimeRepository by inject()

    /**
     * OkHttp expects intercept to return synchronously, so runBlocking holds the calling thread
     * until the suspend repository calls finish.
     */
    override fun intercept(chain: Interceptor.Chain): Response = runBlocking(Dispatchers.IO) {
        // Tags sockets opened on this thread with the thread id, for TrafficStats accounting.
        TrafficStats.setThreadStatsTag(Thread.currentThread().id.toInt())
        // Fails the call before any repository work; OkHttp reports the IOException to the caller.
        if (!context.hasInternet) throw IOException("no internet")
        val currentTimeUTC = timeRepository.currentTime()

        authRepository.handshake?.let { handshake ->
            val (expiration, expirationRefresh) = authRepository.expiration ?: HandshakeExpiration(currentTimeUTC, currentTimeUTC)
            when {
                currentTimeUTC >= expirationRefresh && currentTimeUTC >= expiration -> {
                    Log.i(TAG, "token and refreshToken expired")
                    return@runBlocking handshake(chain, handshake, false)
                }
                // Only the access token has expired. For example, with now 100, expiration 90 and
                // refresh expiration 120, the token is refreshed.
                currentTimeUTC >= expiration -> {
                    Log.i(TAG, "token expired")
                    return@runBlocking handshake(chain, handshake, true)
                }
                else -> {
                    val response = execute(chain, handshake.accessToken)
                    // A 401 or 404 with a supposedly valid token clears the stored handshake. The
                    // response is closed before the chain is used again for a fresh full
                    // handshake.
                    if (response.code == ApiErrorStatus.HTTP_UNAUTHORIZED.code || response.code == ApiErrorStatus.HTTP_NOT_FOUND.code) {
                        Log.e(TAG, "token and refreshToken are invalid")
                        saveHandshake(null, response.code)
                        response.close()
                        return@runBlocking handshake(chain, needRefresh = false)
                    } else return@runBlocking response
                }
            }
        }
        Log.i(TAG, "without handshake")
        return@runBlocking handshake(chain, needRefresh = false)
    }

    private suspend fun handshake(chain: Interceptor.Chain, handshake: Handshake? = null, needRefresh: Boolean): Response {
        var requestHandshake = handshake
        // The refresh token is used only when needRefresh is set and the token exists; otherwise a
        // full handshake sends the MAC address and serial number.
        val requestResult = requestHandshake?.refreshToken?.takeIf { needRefresh }?.let { authRepository.refresh(it) } ?: authRepository.handshake(device.cleanMacAddress(), device.serialNumber() ?: "")
        when (requestResult) {
            is RequestResult.Error -> {
                val errorData = requestResult.error.errorData
                if (errorData != null) Log.i(TAG, "handshake error data: $errorData")
                // Falls back to 0 when the error carries no status.
                val code = errorData?.error?.status?.code ?: 0
                val invalidRequest = errorData?.error?.status == ApiErrorStatus.HTTP_INVALID
                val unauthorizedRequest = errorData?.error?.status == ApiErrorStatus.HTTP_UNAUTHORIZED
                val notFoundEndpoint = errorData?.error?.status == ApiErrorStatus.HTTP_NOT_FOUND
                when {
                    // A locked account answering 401 clears the handshake and returns the error
                    // without retrying.
                    errorData?.data?.lock.orFalse && unauthorizedRequest -> {
                        saveHandshake(null, code)
                        return errorData.toResponse(chain)
                    }
                    // A failed refresh falls back to a full handshake with no prior handshake.
                    // This means the retry at the next branch cannot fire again, which ends the
                    // recursion.
                    handshake != null && (unauthorizedRequest || invalidRequest) && needRefresh -> {
                        saveHandshake(null, code)
                        return handshake(chain, needRefresh = false)
                    }
                    // A full handshake rejected with 401 while a handshake is stored is retried as
                    // a refresh.
                    handshake != null && !needRefresh && unauthorizedRequest -> return handshake(chain, requestHandshake, true)
                    // A 404 clears the stored handshake but still falls through to return the
                    // error.
                    handshake != null && notFoundEndpoint -> saveHandshake(null, code)
                }
                return errorData.toResponse(chain)
            }
            is RequestResult.Success -> {
                requestHandshake = requestResult.data.data
                // A success without handshake data is stored as cleared with a 404 code.
                if (requestHandshake == null) {
                    Log.e(TAG, "without handshake data")
                    saveHandshake(null, ApiErrorStatus.HTTP_NOT_FOUND.code)
                    return requestResult.data.toResponse(chain)
                } else {
                    Log.i(TAG, "handshake success: ${requestHandshake.id}")
                    saveHandshake(requestHandshake, ApiErrorStatus.HTTP_SUCCESS.code)
                }
            }
        }
        // Reached only after a successful handshake, so requestHandshake is non-null here.
        return execute(chain, requestHandshake.accessToken)
    }

    /**
     * Every save is stamped with the time repository's current time.
     */
    private suspend fun saveHandshake(handshake: Handshake?, code: Int) {
        val utcTime = timeRepository.currentTime()
        authRepository.saveHandshake(handshake, code, utcTime)
    }

    private fun execute(chain: Interceptor.Chain, accessToken: String): Response {
        // addHeader appends rather than replaces, so an existing Authorization header would remain
        // alongside this one.
        val request = chain.request().newBuilder().addHeader("Authorization", "Bearer $accessToken").build()
        return chain.proceed(request)
    }

    private fun ApiResponse<*>?.toResponse(chain: Interceptor.Chain): Response {
        // A null response or missing status becomes HTTP_SERVER_INTERNAL_ERROR. The body is the
        // ApiResponse as JSON, or absent when it is null.
        val status = this?.error?.status ?: ApiErrorStatus.HTTP_SERVER_INTERNAL_ERROR
        return Response.Builder().request(chain.request()).protocol(Protocol.HTTP_2)
            .code(status.code).message(this?.error?.title ?: "")
            .body(this?.toJson()?.toResponseBody()).build()
    }
}
