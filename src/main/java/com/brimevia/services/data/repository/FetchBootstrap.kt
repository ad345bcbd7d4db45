/*
 * Fetches bootstrap data from the box API and, only when the response carries data, attaches the
 * locally stored device before returning it.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.newapiretrofit.models.BootstrapData

suspend fun BoxRepository.fetchBootstrap(): ApiResponse<BootstrapData> {
    val response = boxApi.getBootstrap()
    response.data?.let {
        it.device = deviceDao.getDevice()
    }
    return response
}
