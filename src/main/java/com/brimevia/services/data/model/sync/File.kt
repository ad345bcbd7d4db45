/*
 * Gson-mapped sync file entry holding repository key, password and user name, an optional path,
 * and repository and file kinds, with defaults for each.
 */
package com.brimevia.services.data.model.sync

import com.google.gson.annotations.SerializedName

data class File(
    @SerializedName("repoKey")
    val key: String = String(),
    @SerializedName("repoPassword")
    val password: String = String(),
    @SerializedName("path")
    val path: String? = null,
    @SerializedName("repoType")
    val repoType: FileRepoType = FileRepoType.Http,
    @SerializedName("type")
    val type: FileType = FileType.Other,
    @SerializedName("repoUserName")
    val userName: String = String()
)
