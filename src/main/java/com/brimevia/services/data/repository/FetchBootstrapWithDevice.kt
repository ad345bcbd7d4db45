/*
 * Fetches bootstrap data from the box API and sets its device field from the device DAO, skipping
 * that step when data is null.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.newapiretrofit.models.BootstrapData

suspend fun BoxRepository.fetchBootstrapWithDevice(): ApiResponse<BootstrapData> {
    val response = boxApi.getBootstrap()
    response.data?.let {
        it.device = deviceDao.getDevice()
    }
    return response
}
