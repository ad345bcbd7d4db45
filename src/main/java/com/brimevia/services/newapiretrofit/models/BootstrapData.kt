/*
 * Groups config, UI and device sections into one Parcelable, and its toString gives the JSON form.
 * configs and ui are written with writeParcelable. device gets a manual null flag followed by its
 * own fields, and the reader consumes them in that order.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcel
import android.os.Parcelable
import com.brimevia.services.utils.extensions.toJson

data class BootstrapData (
        var configs: ConfigDataNew? = null,
        var ui: UiData? = null ,
        var device: Device? = null

): Parcelable {

    override fun toString(): String {
        val result = this.toJson()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(configs, flags)
        dest.writeParcelable(ui, flags)
        // A 0 flag stands for a missing device, and createFromParcel then skips Device.CREATOR.
        if (device == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            device?.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<BootstrapData> {
        override fun createFromParcel(parcel: Parcel): BootstrapData {
            // The first two reads resolve their classes with this class's loader and return null
            // where null was written.
            return BootstrapData(
                    parcel.readParcelable(BootstrapData::class.java.classLoader),
                    parcel.readParcelable(BootstrapData::class.java.classLoader),
                    if (parcel.readInt() == 0) null else Device.CREATOR.createFromParcel(parcel)

            )
        }

        override fun newArray(size: Int): Array<BootstrapData?> {
            return arrayOfNulls(size)
        }
    }
}
