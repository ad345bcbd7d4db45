/*
 * Declares one suspend call that refreshes a post policy and returns it as raw JSON.
 */
package com.brimevia.services.data.repository

import com.google.gson.JsonObject

interface ISmartLogsRepository {
    suspend fun refreshPostPolicy(): JsonObject
}
