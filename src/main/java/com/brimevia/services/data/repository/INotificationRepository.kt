/*
 * Declares one suspend call that loads the list of notifications, wrapped in an ApiResponse inside
 * a RequestResult.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.notification.Notification
import com.brimevia.services.network.RequestResult

interface INotificationRepository {
    suspend fun notifications(): RequestResult<ApiResponse<List<Notification>>>
}
