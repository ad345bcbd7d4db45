/*
 * Each method passes its tag, message and throwable unchanged to the android.util.Log call of the
 * same level. @JvmStatic lets Java code call Log.v, Log.i and Log.e directly.
 */
package com.brimevia.services.utils

/**
 * The library's logger, handing on to android.util.Log.
 */
object Log {

    @JvmStatic
    fun v(tag: String, message: String) {
        android.util.Log.v(tag, message)
    }

    @JvmStatic
    fun v(tag: String, message: String, throwable: Throwable?) {
        android.util.Log.v(tag, message, throwable)
    }

    @JvmStatic
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable?) {
        android.util.Log.e(tag, message, throwable)
    }
}
