/*
 * Uploads a screenshot file to the box API as a multipart part named "picture". It keeps the
 * file's name, derives the media type from the file extension, and returns the server's JSON
 * reply.
 */
package com.brimevia.services.data.repository

import android.util.Log
import com.google.gson.JsonObject
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun BoxRepository.uploadScreenshotFile(file: File): JsonObject {
    val type = file.extension.toMediaTypeOrNull()

    Log.i("BoxRepository", "Mime type: $type")

    val body = MultipartBody.Part
        .createFormData(
            name = "picture",
            filename = file.name,
            body = file.asRequestBody(type)
        )

    return boxApi.uploadScreenshot(body)
}
