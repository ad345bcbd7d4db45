/*
 * Fetches one sync File by id from SyncApi inside requestRetry on an injectable dispatcher, which
 * defaults to Dispatchers.IO. The RequestResult is returned to the caller unchanged.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.api.SyncApi
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.sync.File
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.requestRetry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class SyncRepository(
    private val api: SyncApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ISyncRepository {

    /**
     * fileId is not checked, so an empty id goes to the API as given.
     */
    override suspend fun file(fileId: String): RequestResult<ApiResponse<File>> {
        return requestRetry(dispatcher = dispatcher) {
            api.file(fileId)
        }
    }

}
