package com.brimevia.services.utils.extensions

import android.content.Context
import android.net.ConnectivityManager

/**
 * True while a network is connected.
 */
val Context.hasInternet: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
