/*
 * Wraps a callback in an OkHttp logging interceptor at BASIC level, forwarding each log line to
 * the callback's log method.
 */
package com.brimevia.services.utils

import okhttp3.logging.HttpLoggingInterceptor

class LoggerInterceptor(interceptor: Interceptor) {
    val interceptor = HttpLoggingInterceptor { interceptor.log(it) }.setLevel(HttpLoggingInterceptor.Level.BASIC)
    interface Interceptor { fun log(message: String) {} }
}
