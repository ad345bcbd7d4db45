/*
 * Parses an HttpException's error body into ApiResponse<ApiErrorData>, yielding null for other
 * exceptions, an absent body, or any read or parse failure.
 */
package com.brimevia.services.utils.extensions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brimevia.services.data.model.ApiErrorData
import com.brimevia.services.data.model.ApiResponse
import retrofit2.HttpException

val Exception.errorData: ApiResponse<ApiErrorData>? get() = runCatching { (this as? HttpException)?.response()?.errorBody()?.let { Gson().fromJson<ApiResponse<ApiErrorData>>(it.string(), object : TypeToken<ApiResponse<ApiErrorData>>() { }.type) } }.getOrNull()
