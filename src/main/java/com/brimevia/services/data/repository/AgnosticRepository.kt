/*
 * Sends token data to the remote API through requestRetry, which runs on the injected dispatcher
 * (IO by default). The raw response body comes back wrapped in a RequestResult.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.api.AgnosticApi
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.requestRetry
import com.brimevia.services.newapiretrofit.models.AgnosticData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okhttp3.ResponseBody

class AgnosticRepository(
    private val agnosticApi: AgnosticApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : IAgnosticRepository {

    /**
     * Uses requestRetry's default retry count and delay, unlike AuthRepository, which passes its
     * own values.
     */
    override suspend fun submitTokenToAgnostic(agnosticData: AgnosticData): RequestResult<ResponseBody?> {
        return requestRetry(dispatcher = dispatcher) { agnosticApi.submitTokenToAgnostic(agnosticData) }
    }

    companion object {
        const val TAG: String = "AgnosticRepository"
    }
}
