/*
 * Describes a sound output device: a format string, an integer output type and a type name, with
 * Gson key names for each.
 */
package com.brimevia.services.newapiretrofit.models

import com.google.gson.annotations.SerializedName

/**
 * Sound Settings model
 */
data class SoundDevice (
        @SerializedName("format")
        val format: String,
        @SerializedName("output_type")
        val outputType: Int,
        @SerializedName("type")
        val type: String
    ){
       /**
        * Fills outputType and type from type.value, taking its value and name fields respectively.
        */
       constructor(format: String, type: SoundType) : this(format, type.value.value, type.value.name)
}
