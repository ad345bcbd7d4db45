/*
 * Runs a suspending call on the given dispatcher, IO by default, and returns its outcome as a
 * RequestResult instead of letting exceptions escape. request makes one attempt and wraps any
 * Exception as Error; requestRetry makes up to numberRetry attempts, waiting between them only
 * after IO, timeout or HTTP 5xx failures.
 */
package com.brimevia.services.network

import com.brimevia.services.network.RequestResult.Error
import com.brimevia.services.network.RequestResult.Success

import java.io.IOException
import java.net.SocketTimeoutException

import kotlin.coroutines.CoroutineContext
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import retrofit2.HttpException

const val REQUEST_DELAY = 2
const val REQUEST_MAX_RETRY = 3


suspend fun <T> request(
    dispatcher: CoroutineContext = Dispatchers.IO,
    call: suspend () -> T,
): RequestResult<T> = withContext(dispatcher) {
    try {
        Success(call.invoke())
    } catch (e: Exception) {
        e.printStackTrace()
        Error(e)
    }
}

suspend fun <T> requestRetry(
    numberRetry: Int = REQUEST_MAX_RETRY,
    retryDelay: Int = REQUEST_DELAY,
    dispatcher: CoroutineContext = Dispatchers.IO,
    block: suspend () -> T
): RequestResult<T> = withContext(dispatcher) {
    for (attempt in 0 until numberRetry) {
        try {
            return@withContext Success(block())
        } catch (e: Exception) {
            // HTTP 401 and 404 return Error at once and are never retried.
            if (e is HttpException && (e.code() in listOf(401, 404))) {
                return@withContext Error(e)
            }
            // With retryDelay 2 and three attempts, failures wait 2 s after attempt 0 and 4 s
            // after attempt 1; a failure on the last attempt returns Error without waiting.
            if ((e is SocketTimeoutException || e is IOException || (e is HttpException && e.code() >= 500))
                && attempt < numberRetry - 1
            ) {
                // Exponential backoff in seconds
                delay((retryDelay * 2.0.pow(attempt)).toLong().toDuration(DurationUnit.SECONDS))
            } else {
                return@withContext Error(e)
            }
        }
    }
    // Reached only when numberRetry is zero or less, since every other path returns inside the
    // loop.
    return@withContext Error(SocketTimeoutException("Max retries exceeded"))
}
