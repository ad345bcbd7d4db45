/*
 * Lists the HTTP statuses an ApiError can carry, each paired with its numeric code.
 */
package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

enum class ApiErrorStatus(val code: Int) {

    /**
     * Gson matches JSON values such as "404" to entries by these names.
     */
    @SerializedName("200") HTTP_SUCCESS(200),
    @SerializedName("404") HTTP_NOT_FOUND(404),
    @SerializedName("401") HTTP_UNAUTHORIZED(401),
    @SerializedName("400") HTTP_INVALID(400),
    @SerializedName("500") HTTP_SERVER_INTERNAL_ERROR(500);

    companion object {
        /**
         * Returns the entry whose code matches; a null or unlisted code, such as 403, becomes
         * HTTP_SERVER_INTERNAL_ERROR.
         */
        fun fromCode(code: Int?): ApiErrorStatus = ApiErrorStatus.entries
            .firstOrNull { code != null && it.code == code }
            ?: HTTP_SERVER_INTERNAL_ERROR
    }
}
