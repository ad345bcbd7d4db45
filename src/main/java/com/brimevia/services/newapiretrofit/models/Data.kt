/*
 * Shared base model, extended by AppsUpdateData, that holds an id plus token, expiry, timeout,
 * grace period and lock values mapped from JSON. toString gives its Gson JSON form.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.brimevia.services.utils.GsonInstance

open class Data(): Parcelable {
    open var id: String? = null
    @SerializedName("access_token")
    var accessToken: String? = null
    @SerializedName("expires_in")
    var expiresIn: Int? = null
    @SerializedName("refresh_expires_in")
    var refresExpiresIn: Int? = null
    @SerializedName("refresh_token")
    var refreshToken: String? = null
    @SerializedName("token_type")
    var tokenType: String? = null
    var timeout: Int? = null
    var gracePeriod: Int? = null
    var lock: Boolean? = null

    override fun toString(): String {
        val result = GsonInstance.getInstance().gson.toJson(this)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only a single marker int is written, so none of the properties survive parcelling.
     * createFromParcel consumes that int and returns a fresh Data with every property null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<Data> {
        override fun createFromParcel(parcel: Parcel): Data {
            parcel.readInt()
            return Data()
        }

        override fun newArray(size: Int): Array<Data?> {
            return arrayOfNulls(size)
        }
    }
}
