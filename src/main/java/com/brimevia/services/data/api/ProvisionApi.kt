/*
 * POSTs a Provision to the self-provision path and returns the reply as an untyped JsonObject
 * rather than ApiResponse.
 */
package com.brimevia.services.data.api

import com.google.gson.JsonObject
import com.brimevia.services.newapiretrofit.Provision
import retrofit2.http.Body
import retrofit2.http.POST

interface ProvisionApi {

    @POST("v1/provision/self")
    suspend fun selfProvision(@Body provision: Provision): JsonObject

}
