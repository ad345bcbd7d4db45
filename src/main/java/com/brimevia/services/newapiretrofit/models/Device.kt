/*
 * Carries one device record that Gson fills from the JSON keys named in @SerializedName: status
 * flags, identifiers, push-id timestamps, release cycle and Wi-Fi settings. The record can also be
 * passed between Android components as a Parcelable. writeToParcel writes the fields as one fixed
 * sequence, and CREATOR.createFromParcel reads that sequence back in the same order, so any change
 * to one must be made to the other. toString shows the record in its toJson form instead of the
 * data-class default.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.brimevia.services.data.model.box.NetworkSecurityType
import com.brimevia.services.utils.extensions.toJson

/**
 * Every property defaults to null, so Device() is valid. Some JSON keys differ from the property
 * names; for example, "ssid" fills wifiSsid and "is_hidden" fills wifiIsHidden.
 */
data class Device(
    @field:SerializedName("debugMode")
    val debugMode: String? = null,
    @field:SerializedName("handshake")
    var handshake: Int? = null,
    @field:SerializedName("isConsented")
    var isConsented: Boolean? = null,
    @field:SerializedName("isDebugging")
    var isDebugging: Boolean? = null,
    @field:SerializedName("isLocked")
    var isLocked: Boolean? = null,
    @field:SerializedName("integrationId")
    var integrationId: String? = null,
    @field:SerializedName("notificationId")
    val notificationId: String? = null,
    @field:SerializedName("provisionId")
    var provisionId: String? = null,
    @field:SerializedName("push_id_created_at")
    var pushIdCreatedAt: String? = null,
    @field:SerializedName("push_id_updated_at")
    var pushIdUpdatedAt: String? = null,
    @field:SerializedName("releaseCycle")
    var releaseCycle: Int? = null,
    @field:SerializedName("releaseCycleLabel")
    var releaseCycleLabel: String? = null,
    @field:SerializedName("uuid")
    var uuid: String? = null,
    @field:SerializedName("is_hidden")
    val wifiIsHidden: Boolean? = null,
    @field:SerializedName("password")
    val wifiPassword: String? = null,
    @field:SerializedName("security")
    val wifiSecurity: NetworkSecurityType? = null,
    @field:SerializedName("ssid")
    val wifiSsid: String? = null,
) : Parcelable {

    /**
     * Replaces the generated field listing with whatever the toJson extension returns for this
     * record.
     */
    override fun toString(): String {
        return this.toJson()
    }

    /**
     * 0 declares that no file descriptors are among the written contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Nullable values are preceded by a presence flag: 0 for null, 1 followed by the value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Strings need no presence flag because Parcel encodes a null string itself and readString
        // returns it as null.
        parcel.writeString(debugMode)
        if (handshake == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The !! is required because handshake is a var, and Kotlin will not smart-cast a
            // mutable property after a null check.
            parcel.writeInt(handshake!!)
        }
        if (isConsented == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Booleans are stored as ints. false writes 1 then 0, true writes 1 then 1, and null
            // writes a single 0.
            parcel.writeInt(if (isConsented == true) 1 else 0)
        }
        if (isDebugging == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isDebugging == true) 1 else 0)
        }
        if (isLocked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isLocked == true) 1 else 0)
        }
        parcel.writeString(integrationId)
        parcel.writeString(notificationId)
        parcel.writeString(provisionId)
        parcel.writeString(pushIdCreatedAt)
        parcel.writeString(pushIdUpdatedAt)
        if (releaseCycle == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(releaseCycle!!)
        }
        parcel.writeString(releaseCycleLabel)
        parcel.writeString(uuid)
        if (wifiIsHidden == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (wifiIsHidden == true) 1 else 0)
        }
        parcel.writeString(wifiPassword)
        if (wifiSecurity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested type writes its own layout right after the flag, and createFromParcel
            // reads it back through NetworkSecurityType.CREATOR.
            wifiSecurity.writeToParcel(parcel, flags)
        }
        parcel.writeString(wifiSsid)
    }

    /**
     * The companion is named CREATOR so Android finds it as the static CREATOR field when
     * rebuilding a Device from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            // Parcel reads by position, so these arguments must follow exactly the order and flag
            // format of writeToParcel. One mismatched read shifts every later value. For example,
            // reading flag 1 and then 0 for isLocked gives false.
            return Device(
                debugMode = parcel.readString(),
                handshake = if (parcel.readInt() == 0) null else parcel.readInt(),
                isConsented = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                isDebugging = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                isLocked = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                integrationId = parcel.readString(),
                notificationId = parcel.readString(),
                provisionId = parcel.readString(),
                pushIdCreatedAt = parcel.readString(),
                pushIdUpdatedAt = parcel.readString(),
                releaseCycle = if (parcel.readInt() == 0) null else parcel.readInt(),
                releaseCycleLabel = parcel.readString(),
                uuid = parcel.readString(),
                wifiIsHidden = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                wifiPassword = parcel.readString(),
                wifiSecurity = if (parcel.readInt() != 0) NetworkSecurityType.CREATOR.createFromParcel(parcel) else null,
                wifiSsid = parcel.readString()
            )
        }

        /**
         * Returns an array of null slots that the caller fills.
         */
        override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
    }
}
