/*
 * Lists network security kinds, each with a lowercase type string. JSON values map through Gson,
 * free text maps through from, and parcels carry the constant's enum name.
 */
package com.brimevia.services.data.model.box

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

enum class NetworkSecurityType(val type: String) : Parcelable {
    @SerializedName("")
    None(""),

    @SerializedName("wep")
    Wep("wep"),

    @SerializedName("wpa")
    Wpa("wpa");

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the constant name, such as Wpa rather than wpa, because the reader resolves it
        // with valueOf.
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetworkSecurityType> =
            object : Parcelable.Creator<NetworkSecurityType> {
                override fun createFromParcel(parcel: Parcel): NetworkSecurityType {
                    // A null string fails in requireNotNull, and an unknown name fails in valueOf;
                    // both throw IllegalArgumentException.
                    return valueOf(requireNotNull(parcel.readString()))
                }

                override fun newArray(size: Int): Array<NetworkSecurityType?> {
                    return arrayOfNulls(size)
                }
            }

        val NetworkSecurityType?.orNone: NetworkSecurityType
            get() = this ?: None

        fun from(type: String?): NetworkSecurityType {
            // Lowercases the input before comparing, so WPA gives Wpa; null or unmatched text
            // falls back to None.
            return entries.find { it.type == type?.lowercase() } ?: None
        }
    }

}
