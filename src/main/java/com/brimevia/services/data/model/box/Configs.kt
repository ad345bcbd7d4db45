/*
 * Groups the optional configuration sections read from JSON through Gson's SerializedName keys,
 * and carries them between Android components as a Parcelable. Writing and reading walk the twelve
 * fields in one fixed order. Every section except push goes through writeParcelable. Push is
 * written inline behind an int presence flag and rebuilt by Push.CREATOR.
 */
package com.brimevia.services.data.model.box

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.brimevia.services.newapiretrofit.models.Analytic
import com.brimevia.services.newapiretrofit.models.AppsConfig
import com.brimevia.services.newapiretrofit.models.Disconnect
import com.brimevia.services.newapiretrofit.models.MaintenanceData
import com.brimevia.services.newapiretrofit.models.Property
import com.brimevia.services.newapiretrofit.models.Remote
import com.brimevia.services.newapiretrofit.models.SpeedTest
import com.brimevia.services.utils.extensions.toJson

data class Configs(
    @SerializedName("analytics")
    val analytics: Analytic? = null,
    @SerializedName("apps")
    val apps: AppsConfig? = null,
    @SerializedName("disconnect")
    val disconnect: Disconnect? = null,
    @SerializedName("help")
    val help: Property? = null,
    @SerializedName("lock")
    val lock: Property? = null,
    @SerializedName("maintenance")
    val maintenanceData: MaintenanceData? = null,
    @SerializedName("ota")
    val ota: Property? = null,
    @SerializedName("push")
    val push: Push? = null,
    @SerializedName("remote")
    val remote: Remote? = null,
    @SerializedName("self")
    val self: Property? = null,
    @SerializedName("speedTest")
    val speedtest: SpeedTest? = null,
    @SerializedName("status")
    val status: Property? = null
) : Parcelable {

    /**
     * Returns the toJson extension's output in place of the generated data-class string.
     */
    override fun toString(): String = toJson()

    override fun describeContents(): Int = 0
    /**
     * The order of writes here is the wire format. createFromParcel reads back by position, so
     * adding, removing or reordering a write without the matching read shifts every later field
     * onto the wrong type.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(analytics, flags)
        parcel.writeParcelable(apps, flags)
        parcel.writeParcelable(disconnect, flags)
        parcel.writeParcelable(help, flags)
        parcel.writeParcelable(lock, flags)
        parcel.writeParcelable(maintenanceData, flags)
        parcel.writeParcelable(ota, flags)
        // Push skips writeParcelable, so no class name goes on the parcel. A 0 marks null, while a
        // 1 is followed directly by Push's own fields, which the reader must expect inline.
        if (push == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            push.writeToParcel(parcel, flags)
        }
        parcel.writeParcelable(remote, flags)
        parcel.writeParcelable(self, flags)
        parcel.writeParcelable(speedtest, flags)
        parcel.writeParcelable(status, flags)
    }

    companion object CREATOR : Parcelable.Creator<Configs> {
        override fun createFromParcel(parcel: Parcel): Configs {
            // Constructor arguments are positional and evaluated left to right, so each read lines
            // up with the write at the same position. The eighth argument consumes the push flag
            // and, when the flag is 1, the inline Push fields.
            return Configs(
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader),
                if (parcel.readInt() == 0) null else Push.CREATOR.createFromParcel(parcel),
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader),
                parcel.readParcelable(Configs::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<Configs?> {
            return arrayOfNulls(size)
        }
    }
}
