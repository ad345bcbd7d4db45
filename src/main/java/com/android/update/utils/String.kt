package com.android.update.utils

import android.util.Log
import com.android.update.BuildConfig

/**
 * Print a log with the tag and the message if debug build
 */
fun String.logD(message: String) {
    // The receiver string is the tag. Release builds log nothing.
    if (BuildConfig.DEBUG) {
        Log.d(this, message)
    }
}
