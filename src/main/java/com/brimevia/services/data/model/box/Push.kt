/*
 * Carries push settings parsed from JSON and parcels them field by field. The nullable boolean is
 * stored as a presence flag followed by its value.
 */
package com.brimevia.services.data.model.box

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.brimevia.services.utils.extensions.toJson

data class Push(
    @SerializedName("enabled")
    val enabled: Boolean? = null,
    @SerializedName("platform")
    val platform: String? = null,
    @SerializedName("tags")
    val tags: List<String>? = null
) : Parcelable {

    override fun toString(): String {
        return toJson()
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence flag precedes the optional boolean value
        if (enabled == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // For example, false writes 1 then 0, and null writes only 0.
            parcel.writeInt(if (enabled) 1 else 0)
        }
        parcel.writeString(platform)
        parcel.writeStringList(tags)
    }

    companion object CREATOR : Parcelable.Creator<Push> {
        override fun createFromParcel(parcel: Parcel): Push {

            // The value int is read only when the presence flag is nonzero, so a null consumes a
            // single int; a null tags list comes back as null.
            return Push(
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<Push?> {
            return arrayOfNulls(size)
        }
    }
}
