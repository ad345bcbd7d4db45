/*
 * Lists how often a notification fires, with each entry's lowercase key serving as both its Gson
 * name and the text that from matches. Parceling writes the enum constant name and reads it back
 * through valueOf.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

enum class NotificationFrequency(
    val frequency: String
): Parcelable {
    @SerializedName("boot")
    Boot("boot"),
    @SerializedName("once")
    Once("once"),
    @SerializedName("schedule")
    Schedule("schedule"),;

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationFrequency> {
            override fun createFromParcel(parcel: Parcel) = NotificationFrequency.valueOf(parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<NotificationFrequency?>(size)
        }

        val NotificationFrequency?.orOnce: NotificationFrequency get() = this ?: Once

        fun from(frequency: String): NotificationFrequency {
            // Lowercases only the input, so "BOOT" yields Boot and any unknown text yields Once.
            return entries.firstOrNull { frequency.lowercase() == it.frequency } ?: Once
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)
}
