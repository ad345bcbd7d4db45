/*
 * Reads ApiVersion unwrapped, from a path outside the v1 prefix.
 */
package com.brimevia.services.data.api

import com.brimevia.services.data.model.box.ApiVersion
import retrofit2.http.GET

interface ValidatorApi {

    @GET("api/check/version")
    suspend fun getApiVersion(): ApiVersion

}
