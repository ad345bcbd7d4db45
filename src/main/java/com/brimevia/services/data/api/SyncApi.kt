/*
 * Looks up one sync File, sending its id as the fileId query parameter and unwrapping nothing
 * beyond ApiResponse.
 */
package com.brimevia.services.data.api

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.sync.File
import retrofit2.http.GET
import retrofit2.http.Query

interface SyncApi {

    @GET("v1/file")
    suspend fun file(@Query("fileId") fileId: String): ApiResponse<File>

}
