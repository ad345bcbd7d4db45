/*
 * Defines the schedule intervals a notification can repeat at. Gson maps each one to a lowercase
 * JSON string, and each is parcelled by its constant name so it can be passed between Android
 * components.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

enum class NotificationRepeatTime(val repeatTime: String) : Parcelable {
    @SerializedName("daily")
    Daily("daily"),

    @SerializedName("hourly")
    Hourly("hourly"),

    @SerializedName("minutely")
    Minutely("minutely"),

    @SerializedName("monthly")
    Monthly("monthly"),

    @SerializedName("weekly")
    Weekly("weekly");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the constant name, such as Daily, rather than the lowercase repeatTime, because
        // createFromParcel reads it back with valueOf.
        dest.writeString(name)
    }

    class Creator : Parcelable.Creator<NotificationRepeatTime> {
        override fun createFromParcel(parcel: Parcel): NotificationRepeatTime {
            return NotificationRepeatTime.valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<NotificationRepeatTime?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationRepeatTime> = Creator()

        fun from(repeatTime: String?): NotificationRepeatTime? {
            // Null input yields null; otherwise the input is lowercased before matching, so HOURLY
            // maps to Hourly and an unknown value yields null.
            return repeatTime?.let { repeatTime ->
                entries.firstOrNull { it.repeatTime == repeatTime.lowercase() }
            }
        }
    }
}
