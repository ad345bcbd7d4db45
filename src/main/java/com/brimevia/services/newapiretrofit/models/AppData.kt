/*
 * Holds an app package's path, version, package name, install flags, launch time and file size,
 * read from JSON (where packageName is also accepted under the key package) and passed between
 * Android components as a Parcelable. toString renders the object as JSON through the shared Gson
 * instance. writeToParcel and CREATOR.createFromParcel must handle the same fields in the same
 * order, because a Parcel carries no field names.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.brimevia.services.utils.GsonInstance

data class AppData (
        @SerializedName("apkPath")
        var apkPath : String = "",
        @SerializedName("versionCode")
        var versionCode : String = "",
        @SerializedName("versionName")
        var versionName : String = "",
        @SerializedName(value = "packageName", alternate = arrayOf("package"))
        var packageName : String = "",
        var isUninstallPrevious: Boolean = false,
        var isClearData : Boolean = false,
        var isReplaceExisting: Boolean = false,
        var isAllowDowngrade: Boolean = false,
        var isAllowTestPackage: Boolean = false,
        var launchDateTime: String? = null,
        var fileSize: Int = 0
): MaintenanceBase(), Parcelable {

    override fun toString(): String {
        val result = GsonInstance.getInstance().gson.toJson(this)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes four strings, then five booleans as 1 or 0, then the nullable launch time, then the
     * size. Any new field must be added here and at the same position in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(apkPath)
        dest.writeString(versionCode)
        dest.writeString(versionName)
        dest.writeString(packageName)
        dest.writeInt(if (isUninstallPrevious) 1 else 0)
        dest.writeInt(if (isClearData) 1 else 0)
        dest.writeInt(if (isReplaceExisting) 1 else 0)
        dest.writeInt(if (isAllowDowngrade) 1 else 0)
        dest.writeInt(if (isAllowTestPackage) 1 else 0)
        dest.writeString(launchDateTime)
        dest.writeInt(fileSize)

    }

    companion object CREATOR : Parcelable.Creator<AppData> {
        override fun createFromParcel(parcel: Parcel): AppData {
            // Reads fields back in the order they were written. The four leading strings fall back
            // to empty when null, while launchDateTime keeps null. A flag written as 1 reads as 1
            // != 0, which is true.
            return AppData(
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readString() ?: "",
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
        parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<AppData?> {
            return arrayOfNulls(size)
        }
    }

}
