/*
 * Declares one suspend call that submits AgnosticData and returns the raw response body, possibly
 * null, wrapped in a RequestResult.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.network.RequestResult
import com.brimevia.services.newapiretrofit.models.AgnosticData
import okhttp3.ResponseBody

interface IAgnosticRepository {
    suspend fun submitTokenToAgnostic(agnosticData: AgnosticData): RequestResult<ResponseBody?>
}
