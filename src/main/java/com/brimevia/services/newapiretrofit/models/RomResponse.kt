/*
 * Holds a list of Rom entries and renders itself as JSON in toString. Its parcel form is only the
 * marker int 1, written and then read back and discarded, so an instance rebuilt from a parcel has
 * roms set to null.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcel
import android.os.Parcelable
import com.brimevia.services.utils.extensions.toJson

class RomResponse : Data() {

    var roms: List<Rom>? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only this marker is written; roms is not part of the parcel.
        dest.writeInt(1)
    }

    override fun toString() = toJson()

    companion object CREATOR : Parcelable.Creator<RomResponse?> {
        override fun createFromParcel(parcel: Parcel): RomResponse {
            parcel.readInt()
            return RomResponse()
        }

        override fun newArray(size: Int): Array<RomResponse?> {
            return arrayOfNulls(size)
        }
    }
}
