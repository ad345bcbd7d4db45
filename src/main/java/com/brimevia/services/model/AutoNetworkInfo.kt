/*
 * Parcelable holder for a network's SSID, password, security type and hidden flag; its toString
 * shows password.toAsterisks rather than the raw password.
 */
package com.brimevia.services.model

import android.os.Parcelable

import com.brimevia.services.data.model.box.NetworkSecurityType
import com.brimevia.services.utils.extensions.toAsterisks

import kotlinx.parcelize.Parcelize

@Parcelize
data class AutoNetworkInfo(
    val isHidden: Boolean,
    val password: String,
    val security: NetworkSecurityType,
    val ssid: String
) : Parcelable {
    override fun toString(): String =
        "AutoNetworkInfo(isHidden=$isHidden, password=${password.toAsterisks}, security=$security, ssid=$ssid)"
}
