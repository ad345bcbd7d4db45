/*
 * Fetches the whole notification list in one GET wrapped in ApiResponse, with no paging or filter
 * parameters.
 */
package com.brimevia.services.data.api

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.notification.Notification
import retrofit2.http.GET

interface NotificationApi {

    @GET("v1/notifications")
    suspend fun notifications(): ApiResponse<List<Notification>>

}
