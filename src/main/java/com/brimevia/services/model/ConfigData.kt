/*
 * Parcelable bundle of optional configs, data-sync and release data, each mapped by Gson to its
 * serialized key; @JvmOverloads gives Java callers constructors that omit trailing arguments.
 */
package com.brimevia.services.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.brimevia.services.data.model.box.Configs
import com.brimevia.services.newapiretrofit.models.DataSync
import com.brimevia.services.newapiretrofit.models.ReleaseData
import com.brimevia.services.utils.extensions.toJson

import kotlinx.parcelize.Parcelize

@Parcelize
data class ConfigData @JvmOverloads constructor(
    @SerializedName("configData")
    val configs: Configs? = null,
    @SerializedName("dataSync")
    val dataSync: DataSync? = null,
    @SerializedName("releaseData")
    val releaseData: ReleaseData? = null
) : Parcelable {
    /**
     * Prints the toJson form instead of the data-class default.
     */
    override fun toString(): String = this.toJson()
}
