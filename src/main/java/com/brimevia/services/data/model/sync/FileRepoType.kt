/*
 * Repository protocol kinds, which Gson reads and writes as their numeric strings.
 */
package com.brimevia.services.data.model.sync

import com.google.gson.annotations.SerializedName

enum class FileRepoType(val type: Int) {
    @SerializedName("0") Http(0),
    @SerializedName("1") Ftp(1),
    @SerializedName("2") Sftp(2)
}
