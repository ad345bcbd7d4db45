/*
 * Loads the post policy for the operator named in the current JWT access token and parses its
 * resource string into a Gson JsonObject. Lookup and parse both run inside requestRetry, and the
 * RequestResult is then unwrapped.
 */
package com.brimevia.services.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.brimevia.services.data.api.SmartLogsApi
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.requestRetry

class SmartLogsRepository(
    private val api: SmartLogsApi,
    private val authRepository: IAuthRepository
) : ISmartLogsRepository {

    override suspend fun refreshPostPolicy(): JsonObject {
        val result = requestRetry {
            // Read inside the block, so a missing token or operator id fails within requestRetry
            // rather than before it.
            val id = authRepository.jwtAccessToken?.operatorId
                ?: throw NullPointerException("Operator Id is null")
            val data = api.refreshPostPolicy(id).resource
            data?.let {
                Gson().fromJson(it, JsonObject::class.java)
            } ?: throw NullPointerException("Policy is null")
        }
        return when (result) {
            is RequestResult.Error -> {
                // Callers get the error thrown rather than a RequestResult.
                throw result.error
            }
            is RequestResult.Success -> {
                result.data
            }
        }
    }
}
