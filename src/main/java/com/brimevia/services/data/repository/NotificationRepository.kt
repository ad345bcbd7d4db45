/*
 * Fetches the notification list from NotificationApi inside requestRetry on an injectable
 * dispatcher, which defaults to Dispatchers.IO. The RequestResult goes back to the caller
 * unchanged, so success or error is handled upstream.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.api.NotificationApi
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.notification.Notification
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.requestRetry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class NotificationRepository(
    private val api: NotificationApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : INotificationRepository {

    /**
     * Nothing is unwrapped or thrown here; callers must branch on the RequestResult themselves.
     */
    override suspend fun notifications(): RequestResult<ApiResponse<List<Notification>>> {
        return requestRetry(dispatcher = dispatcher) {
            api.notifications()
        }
    }

}
