/*
 * Wraps the list of AppData entries found under the apps JSON key. It is parcelled as a presence
 * flag, then a count, then each entry in AppData's own layout. createFromParcel reads the same
 * sequence, so both sides must stay in step.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AppsUpdateData (
        @SerializedName("apps")
        var appDataList: List<AppData>? = null

): Data(), Parcelable {


    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A leading 0 marks a null list, so the reader can tell it apart from an empty list. An
        // empty list is written as 1 followed by a count of 0.
        if (appDataList == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(appDataList?.size ?: 0 )
            for (item: AppData? in  appDataList ?: listOf<AppData>()) {
                item?.writeToParcel(dest, flags)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<AppsUpdateData> {
        override fun createFromParcel(parcel: Parcel): AppsUpdateData {
            var appDataListNew: MutableList<AppData>? = null
            if (parcel.readInt() != 0) {
                val len = parcel.readInt()
                appDataListNew = mutableListOf<AppData>()
                for (i in 0..len - 1) {
                    appDataListNew?.add(i, AppData.createFromParcel(parcel))
                }
            }

            return AppsUpdateData(
                    appDataList =  appDataListNew
            )
        }

        override fun newArray(size: Int): Array<AppsUpdateData?> {
            return arrayOfNulls(size)
        }
    }
}
