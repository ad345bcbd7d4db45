/*
 * Lists the two notification display styles, mapped to lowercase JSON strings and parcelled by
 * constant name; lookups fall back to PopUp instead of failing.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

enum class NotificationType(val type: String) : Parcelable {
    @SerializedName("fullscreen")
    Fullscreen("fullscreen"),

    @SerializedName("pop-up")
    PopUp("pop-up");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    class Creator : Parcelable.Creator<NotificationType> {
        override fun createFromParcel(parcel: Parcel): NotificationType {
            // The string read here must match a constant name exactly, since valueOf throws on
            // anything else.
            return NotificationType.valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<NotificationType?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationType> = Creator()

        val NotificationType?.orPopUp: NotificationType
            get() = this ?: PopUp

        fun from(type: String): NotificationType {
            // The input is lowercased before comparing, so FULLSCREEN gives Fullscreen, while an
            // unknown string gives PopUp rather than null.
            return entries.firstOrNull { it.type == type.lowercase() } ?: PopUp
        }
    }
}
