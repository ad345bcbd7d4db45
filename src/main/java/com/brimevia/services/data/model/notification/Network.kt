/*
 * Models the network part of a notification payload, read from JSON through Gson field names and
 * passed between Android components as a Parcelable. Network holds four optional sections, and
 * each nested class keeps the raw API values private while exposing derived Boolean or condition
 * views. Every nullable field goes into the parcel as a presence flag (0 absent, 1 present)
 * followed by its value. Each CREATOR reads fields back in exactly the order writeToParcel wrote
 * them, so the two methods of any class must change together.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A null section is parceled as the single flag 0, so a Network with no sections takes just four
 * ints.
 */
data class Network(
    @SerializedName("ethernet")
    val ethernet: Ethernet? = null,
    @SerializedName("internet")
    val internet: Internet? = null,
    @SerializedName("mobile")
    val mobile: Mobile? = null,
    @SerializedName("wireless")
    val wireless: Wireless? = null
) : Parcelable {
    /**
     * Only is_available gets a Boolean view, and status stays a raw Int; the view is null when the
     * key was absent and false for any value but 1, so 2 gives false.
     */
    data class Ethernet(
        @SerializedName("is_available") private val _isAvailable: Int? = null,
        @SerializedName("status") val status: Int? = null
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Ethernet> {
                override fun createFromParcel(parcel: Parcel): Ethernet {
                    // Kotlin evaluates arguments left to right, so the first flag and value pair
                    // fills _isAvailable and the second fills status, and a value is read only
                    // when its flag is nonzero.
                    return Ethernet(
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        if (parcel.readInt() == 0) null else parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<Ethernet?> {
                    return arrayOfNulls(size)
                }
            }
        }

        // The API sends 1 for true
        val isAvailable
            get() = _isAvailable?.equals(1)

        /**
         * Writes is_available, then status, each as a flag plus a value: _isAvailable = 1 with
         * status = null gives the ints 1, 1, 0.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (_isAvailable == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(_isAvailable)
            }
            if (status == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(status)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    data class Internet(
        @SerializedName("is_connected")
        private val _isConnected: Int? = null
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Internet> {
                override fun createFromParcel(parcel: Parcel): Internet {
                    return Internet(
                        if (parcel.readInt() == 0) null else parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<Internet?> {
                    return arrayOfNulls(size)
                }
            }
        }

        // The API sends 1 for true
        val isConnected
            get() = _isConnected?.equals(1)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The else block runs its own writeInt(1) before the outer writeInt receives
            // _isConnected, so a present value yields 1 and then the value, and null yields just
            // 0, matching createFromParcel.
            parcel.writeInt(
                if (_isConnected == null) 0
                else {
                    parcel.writeInt(1)
                    _isConnected
                }
            )
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Same fields, Boolean view and parcel layout as Ethernet.
     */
    data class Mobile(
        @SerializedName("is_available") private val _isAvailable: Int? = null,
        @SerializedName("status") val status: Int? = null
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Mobile> {
                override fun createFromParcel(parcel: Parcel): Mobile {
                    return Mobile(
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        if (parcel.readInt() == 0) null else parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<Mobile?> {
                    return arrayOfNulls(size)
                }
            }
        }

        // The API sends 1 for true
        val isAvailable
            get() = _isAvailable?.equals(1)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (_isAvailable == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(_isAvailable)
            }
            if (status == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(status)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * quality and quality_condition are stored apart and joined only by the quality getter, so a
     * quality number sent without an operator leaves quality null.
     */
    data class Wireless(
        @SerializedName("is_available") private val _isAvailable: Int? = null,
        @SerializedName("quality") private val _quality: Long? = null,
        @SerializedName("quality_condition") private val _qualityCondition: Conditions.Condition.Operator? = null,
        @SerializedName("status") val status: Int? = null
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Wireless> {
                override fun createFromParcel(parcel: Parcel): Wireless {
                    // The operator comes back through valueOf on the enum name written earlier,
                    // and an unknown name throws IllegalArgumentException; the !! holds for
                    // parcels from writeToParcel, which always follows a present flag with a
                    // string.
                    return Wireless(
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        if (parcel.readInt() == 0) null else parcel.readLong(),
                        if (parcel.readInt() == 0) null else Conditions.Condition.Operator.valueOf(parcel.readString()!!),
                        if (parcel.readInt() == 0) null else parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<Wireless?> {
                    return arrayOfNulls(size)
                }
            }
        }

        // The API sends 1 for true
        val isAvailable
            get() = _isAvailable?.equals(1)

        // Only present when a quality condition operator was sent
        val quality
            get() = _qualityCondition?.let { operator -> Conditions.Condition(operator, _quality) }

        /**
         * Writes four flag and value pairs in constructor order: is_available, quality as a Long,
         * the operator as its enum name, then status.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (_isAvailable == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(_isAvailable)
            }
            if (_quality == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeLong(_quality)
            }
            if (_qualityCondition == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeString(_qualityCondition.name)
            }
            if (status == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(status)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Each present section writes flag 1 and then its own fields inline in the same parcel, so the
     * reader must consume exactly that child's values before the next flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (ethernet == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            ethernet.writeToParcel(parcel, flags)
        }
        if (internet == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            internet.writeToParcel(parcel, flags)
        }
        if (mobile == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            mobile.writeToParcel(parcel, flags)
        }
        if (wireless == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            wireless.writeToParcel(parcel, flags)
        }
    }

    /**
     * Returning 0 tells Android the parcel holds no file descriptors, and the nested types return
     * the same.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Network> {
            override fun createFromParcel(parcel: Parcel): Network {
                // Each flag decides whether the matching child CREATOR reads the next run of
                // values: the ints 0, 1, 1, 1, followed by the rest, give a null ethernet and an
                // Internet whose raw value is 1, so its isConnected is true.
                return Network(
                    if (parcel.readInt() == 0) null else Ethernet.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Internet.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Mobile.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Wireless.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<Network?> {
                return arrayOfNulls(size)
            }
        }
    }
}
