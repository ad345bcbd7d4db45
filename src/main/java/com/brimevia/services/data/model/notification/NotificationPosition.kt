/*
 * Lists nine screen anchors for a notification, each keyed by a lowercase hyphenated string that
 * is both its Gson name and the text from matches. Parceling writes the constant name, such as
 * TopLeft, and CREATOR resolves it with valueOf, so writer and reader must share the same constant
 * names.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

enum class NotificationPosition(
    val position: String,
): Parcelable {
    @SerializedName("bottom-center")
    BottomCenter("bottom-center"),
    @SerializedName("bottom-left")
    BottomLeft("bottom-left"),
    @SerializedName("bottom-right")
    BottomRight("bottom-right"),
    @SerializedName("center")
    Center("center"),
    @SerializedName("center-left")
    CenterLeft("center-left"),
    @SerializedName("center-right")
    CenterRight("center-right"),
    @SerializedName("top-center")
    TopCenter("top-center"),
    @SerializedName("top-left")
    TopLeft("top-left"),
    @SerializedName("top-right")
    TopRight("top-right"),;

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationPosition> {
            // valueOf throws for a name that matches no constant, and !! throws on a null string.
            override fun createFromParcel(parcel: Parcel) = NotificationPosition.valueOf(parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<NotificationPosition?>(size)
        }

        fun from(position: String): NotificationPosition {
            // "Top-Left" lowercases to "top-left" and matches TopLeft, while unknown text falls
            // back to Center.
            return entries.firstOrNull { position.lowercase() == it.position } ?: Center
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)
}
