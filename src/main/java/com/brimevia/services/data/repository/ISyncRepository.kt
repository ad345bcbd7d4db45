/*
 * Declares how a sync file is fetched by id: once as a suspend call, and once as a callback
 * wrapper for Java callers that runs the suspend call through launchIO and reports either the file
 * or an exception.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.sync.File
import com.brimevia.services.network.RequestResult
import com.brimevia.services.utils.JavaFunction1
import com.brimevia.services.utils.extensions.launchIO

interface ISyncRepository {

    suspend fun file(fileId: String): RequestResult<ApiResponse<File?>>

    @Deprecated("Just to make use on Java easier")
    fun file(fileId: String, onError: JavaFunction1<Exception>, onSuccess: JavaFunction1<File>) {
        // Returns at once; the callbacks run later inside the coroutine that launchIO starts, not
        // necessarily on the caller's thread.
        launchIO {
            when (val result = file(fileId)) {
                is RequestResult.Error -> {
                    onError.invoke(result.error)
                }

                is RequestResult.Success -> {
                    // result.data is the ApiResponse and its data is the File; a success without a
                    // file becomes an error, so onSuccess only ever receives a non-null File.
                    val data = result.data.data
                    if (data != null) {
                        onSuccess.invoke(data)
                    } else {
                        onError.invoke(Exception("File is null"))
                    }
                }
            }
        }
    }
}
