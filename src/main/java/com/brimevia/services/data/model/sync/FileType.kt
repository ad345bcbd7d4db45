/*
 * File categories, which Gson reads and writes as their numeric strings.
 */
package com.brimevia.services.data.model.sync

import com.google.gson.annotations.SerializedName

enum class FileType(val type: Int) {
    @SerializedName("0") App(0),
    @SerializedName("1") Room(1),
    @SerializedName("2") Other(2)
}
