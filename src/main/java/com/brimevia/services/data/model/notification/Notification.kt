/*
 * Models a notification whose fields Gson fills by the serialized names, and carries it between
 * Android components as a Parcelable. Nullable raw fields are kept private and exposed through
 * getters that supply defaults. writeToParcel and CREATOR.createFromParcel must handle the same
 * fields in the same order, with a 0 or 1 int before each nullable Long or nested Parcelable, so a
 * change on one side must be matched on the other. Instances sort by id alone.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.time.ZoneId
import java.util.TimeZone

data class Notification(
    @SerializedName("conditions")
    val conditionsString: String? = null,
    @SerializedName("dismiss_text")
    val dismissText: String? = null,
    @SerializedName("dismiss_time")
    val dismissTime: Long? = null,
    @SerializedName("end_time")
    val endTime: String? = null,
    @SerializedName("frequency")
    private val _frequency: NotificationFrequency? = null,
    @SerializedName("id")
    val id: String,
    @SerializedName("image")
    val image: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("position")
    private val _position: NotificationPosition? = null,
    @SerializedName("repeat_time")
    val repeatTime: NotificationRepeatTime? = null,
    @SerializedName("start_time")
    val startTime: String? = null,
    @SerializedName("time_zone")
    val timeZone: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("lastScheduledTime")
    private var _lastScheduledTime: String? = startTime,
    @SerializedName("type")
    private val _type: NotificationType? = null,
): Parcelable, Comparable<Notification> {
companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<Notification> {
        // Reads values in the exact order writeToParcel writes them, and a presence int of 0 means
        // null with nothing following. The id has no null flag, so !! throws if no string was
        // written there.
        override fun createFromParcel(parcel: Parcel) = Notification(
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else NotificationFrequency.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else NotificationPosition.CREATOR.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else NotificationRepeatTime.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else NotificationType.CREATOR.createFromParcel(parcel)
        )

        override fun newArray(size: Int) = arrayOfNulls<Notification?>(size)
    }
}

/**
 * Parses the JSON text again on every access, and a null string or malformed JSON yields null
 * instead of throwing.
 */
val conditions get() = kotlin.runCatching {
    conditionsString?.let { Gson().fromJson(it, Conditions::class.java) }
}.getOrNull()

val frequency get() = _frequency ?: NotificationFrequency.Once

/**
 * Only notifications that carry dismiss text count as touchable.
 */
val isTouchable get() = dismissText != null

/**
 * A null raw value, including one read back from a parcel, falls back to startTime.
 */
val lastScheduledTime get() = _lastScheduledTime ?: startTime

/**
 * This default differs from NotificationPosition.from, which falls back to Center.
 */
val position get() = _position ?: NotificationPosition.BottomRight

// Falls back to the device time zone when none is set or it cannot be resolved
val timeZoneOrDefault: TimeZone get() = timeZone?.let {
    // TimeZone.getTimeZone answers GMT for an unknown id, where ZoneId.of throws.
    runCatching { TimeZone.getTimeZone(ZoneId.of(it, ZoneId.SHORT_IDS)) }.getOrNull()
} ?: TimeZone.getDefault()

val type get() = _type ?: NotificationType.PopUp
/**
 * Compares ids only, so two notifications with equal ids compare as 0 even when the data-class
 * equals, which checks every field, says they differ.
 */
override fun compareTo(other: Notification): Int = id.compareTo(other.id)

override fun describeContents(): Int = 0

/**
 * The raw underscored fields are written rather than the defaulting getters, so nulls survive a
 * round trip and the defaults are applied again on read.
 */
override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeString(conditionsString)
    writeString(dismissText)
    if (dismissTime == null)
        writeInt(0)
    else {
        writeInt(1)
        writeLong(dismissTime)
    }
    writeString(endTime)
    if (_frequency == null)
        writeInt(0)
    else {
        writeInt(1)
        _frequency.writeToParcel(dest, flags)
    }
    writeString(id)
    writeString(image)
    writeString(message)
    writeString(name)
    if (_position == null)
        writeInt(0)
    else {
        writeInt(1)
        _position.writeToParcel(dest, flags)
    }
    if (repeatTime == null)
        writeInt(0)
    else {
        writeInt(1)
        repeatTime.writeToParcel(dest, flags)
    }
    writeString(startTime)
    writeString(timeZone)
    writeString(title)
    // Written after title and before type, matching the fourth-to-last readString and then the
    // type flag in createFromParcel.
    writeString(_lastScheduledTime)
    if (_type == null)
        writeInt(0)
    else {
        writeInt(1)
        _type.writeToParcel(dest, flags)
    }
}
}
