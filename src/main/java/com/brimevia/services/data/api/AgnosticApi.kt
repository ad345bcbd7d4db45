/*
 * Declares one Retrofit call that PUTs nullable AgnosticData and returns the raw response body,
 * which may be null.
 */
package com.brimevia.services.data.api

import com.brimevia.services.newapiretrofit.models.AgnosticData
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.PUT

interface AgnosticApi {

    @PUT("v1/device/importeddevices/set")
    suspend fun submitTokenToAgnostic(@Body data: AgnosticData?): ResponseBody?


}
