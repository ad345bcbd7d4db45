/*
 * Maps Android telephony network-type codes to a generation label (network) and a lowercase
 * technology name (type). fromTelephonyManager reads the current code from a TelephonyManager and
 * returns the first entry whose networkType equals it, or TYPE_UNKNOWN when none does.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Build
import android.telephony.TelephonyManager

/**
 * Each entry pairs the platform integer code with a generation label such as "3g" and its own
 * technology name; lookups compare only the integer.
 */
enum class MobileNetworkType(val networkType: Int, val network: String, val type: String) {
    TYPE_1xRTT(TelephonyManager.NETWORK_TYPE_1xRTT, "2g", "1xrtt"),
    TYPE_CDMA(TelephonyManager.NETWORK_TYPE_CDMA, "2g", "cdma"),
    TYPE_EDGE(TelephonyManager.NETWORK_TYPE_EDGE, "2g", "edge"),
    TYPE_EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD, "3g", "ehrpd"),
    TYPE_EVDO_0(TelephonyManager.NETWORK_TYPE_EVDO_0, "3g", "evdo_0"),
    TYPE_EVDO_A(TelephonyManager.NETWORK_TYPE_EVDO_A, "3g", "evdo_a"),
    TYPE_EVDO_B(TelephonyManager.NETWORK_TYPE_EVDO_B, "3g", "evdo_b"),
    TYPE_GPRS(TelephonyManager.NETWORK_TYPE_GPRS, "2g", "gprs"),
    TYPE_GSM(TelephonyManager.NETWORK_TYPE_GSM, "2g", "gsm"),
    TYPE_HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA, "3g", "hsdpa"),
    TYPE_HSPA(TelephonyManager.NETWORK_TYPE_HSPA, "3g", "hspa"),
    TYPE_HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP, "3g", "hspap"),
    TYPE_HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA, "3g", "hsupa"),
    TYPE_IDEN(TelephonyManager.NETWORK_TYPE_IDEN, "2g", "iden"),
    TYPE_IWLAN(TelephonyManager.NETWORK_TYPE_IWLAN, "4g", "iwlan"),
    TYPE_LTE(TelephonyManager.NETWORK_TYPE_LTE, "4g", "lte"),
    TYPE_NR(TelephonyManager.NETWORK_TYPE_NR, "5g", "nr"),
    TYPE_TD_SCDMA(TelephonyManager.NETWORK_TYPE_TD_SCDMA, "3g", "td_scdma"),
    TYPE_UMTS(TelephonyManager.NETWORK_TYPE_UMTS, "3g", "umts"),
    TYPE_UNKNOWN(TelephonyManager.NETWORK_TYPE_UNKNOWN, "unknown", "unknown"),
    // LTE carrier aggregation; the platform constant is hidden
    TYPE_LTE_CA(19, "4g", "lte_ca");

    companion object {
        @JvmStatic
        fun fromTelephonyManager(manager: TelephonyManager): MobileNetworkType {
            // On API 24 and later the data network type is read; older levels fall back to the
            // general networkType getter.
            val networkType = if (Build.VERSION.SDK_INT >= 24) {
                manager.dataNetworkType
            } else {
                manager.networkType
            }
            // Linear scan over all entries; a code with no entry, for example 99, yields
            // TYPE_UNKNOWN rather than null.
            return values().find { it.networkType == networkType } ?: TYPE_UNKNOWN
        }
    }
}
