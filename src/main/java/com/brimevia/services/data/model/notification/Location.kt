/*
 * Parcelable Gson model for the location part of the conditions, holding an optional region with a
 * country code and an optional ISP with a time zone.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Location(
    @SerializedName("isp") val isp: Isp? = null,
    @SerializedName("region") val region: Region? = null
) : Parcelable {

    @Parcelize
    data class Region(
        @SerializedName("country_code") val countryCode: String? = null
    ) : Parcelable

    @Parcelize
    data class Isp(
        @SerializedName("time_zone") val timeZone: String? = null
    ) : Parcelable
}
