/*
 * Sends a bodiless POST that puts operatorId into the path and returns the smartlogs ApiResponse
 * type.
 */
package com.brimevia.services.data.api

import retrofit2.http.POST
import retrofit2.http.Path

interface SmartLogsApi {
    /**
     * The leading slash makes the path absolute, so Retrofit resolves it against the base URL's
     * host and drops any base path.
     */
    @POST("/smartlogs/schedules/bulk-action/refresh-post-policy/{operatorId}")
    suspend fun refreshPostPolicy(
        @Path("operatorId") operatorId: String
    ): com.brimevia.services.data.model.smartlogs.ApiResponse
}
