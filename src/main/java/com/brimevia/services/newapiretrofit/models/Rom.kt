/*
 * A ROM update description that Gson fills from JSON keys and that can be passed between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel encode the same fields in
 * the same order, so a field added, removed or moved in one must be mirrored in the other. Release
 * notes and build number each have two properties, one bound to a camelCase key and one to a
 * snake_case key. toString renders the object through the toJson extension.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.brimevia.services.utils.extensions.toJson

/**
 * createFromParcel passes values to this constructor by position, so the parameter order must
 * match the read order.
 */
data class Rom(

    @SerializedName("status")
    var status: Int? = null,
    @SerializedName("build")
    var build: String? = null,
    @SerializedName("path")
    var path: String? = null,
    @SerializedName("releaseNotes")
    var releaseNotes: String? = null,
    @SerializedName("release_notes")
    var releaseNotes2: String? = null,
    @SerializedName("buildNumber")
    var buildNumber: String? = null,
    @SerializedName("build_number")
    var buildNumber2: String? = null,
    @SerializedName("build_date")
    var buildDate: String? = null,
    @SerializedName("force")
    var isForceUpdate: Boolean = false,
    @SerializedName("wipe")
    var isWipeData: Boolean = false,
    @SerializedName("release_date")
    var releaseDate: String? = null,
    @SerializedName("is_incremental")
    var isIncremental: Boolean = false,
    @SerializedName("cascade_link")
    var cascadeLink: String? = null,
    @SerializedName("allowed_builds")
    var allowedBuilds: List<String>? = null,
    @SerializedName("denied_builds")
    var deniedBuilds: List<String>? = null,
    @SerializedName("a_b")
    var isAb: Boolean = false,
) : MaintenanceBase() {


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Nullable status is written as a presence flag followed by the value: null writes just 0,
        // while 7 writes 1 then 7.
        if (status == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(status!!)
        }
        dest.writeString(build)
        dest.writeString(path)
        dest.writeString(releaseNotes)
        dest.writeString(releaseNotes2)
        dest.writeString(buildNumber)
        dest.writeString(buildNumber2)
        dest.writeString(buildDate)
        // Booleans travel as ints, 1 for true and 0 for false, and are read back with a non-zero
        // test.
        dest.writeInt(if (isForceUpdate) 1 else 0)
        dest.writeInt(if (isWipeData) 1 else 0)
        dest.writeString(releaseDate)
        dest.writeInt(if (isIncremental) 1 else 0)
        dest.writeString(cascadeLink)
        // Lists are written with writeStringList and read with createStringArrayList, which brings
        // a null list back as null.
        dest.writeStringList(allowedBuilds)
        dest.writeStringList(deniedBuilds)
        dest.writeInt(if (isAb) 1 else 0)
    }

    override fun toString() = toJson()

    /**
     * The companion must be named CREATOR so the Parcelable machinery can find it.
     */
    companion object CREATOR : Parcelable.Creator<Rom?> {
        override fun createFromParcel(parcel: Parcel): Rom {
            return Rom(
                parcel.readInt().run {
                    // The flag read first decides whether a second int follows; this mirrors the
                    // status encoding in writeToParcel.
                    if (this == 0) null else parcel.readInt()
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.createStringArrayList(),
                parcel.readInt() != 0
            )
        }

        // Returns an array of the requested size with every slot null.
        override fun newArray(size: Int): Array<Rom?> {
            return arrayOfNulls(size)
        }
    }
}
