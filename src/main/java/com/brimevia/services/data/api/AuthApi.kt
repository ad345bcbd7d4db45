/*
 * Declares the Retrofit calls that return a Handshake: the first takes headers built by the
 * caller, and refresh sends only a refresh-token header.
 */
package com.brimevia.services.data.api

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.Handshake
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap

interface AuthApi {

    @GET("v1/handshake")
    suspend fun handshake(@HeaderMap headers: Map<String, String>): ApiResponse<Handshake>

    @GET("v1/refresh")
    suspend fun refresh(@Header("refresh-token") refreshToken: String): ApiResponse<Handshake>

}
