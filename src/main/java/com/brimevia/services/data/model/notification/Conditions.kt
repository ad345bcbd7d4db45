/*
 * Gson- and Parcelable-mapped model of notification conditions, with optional version, location,
 * network and power blocks and a nested operator/value rule that tests a numeric status.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * All properties default to null, so JSON keys that are absent stay null and callers must read
 * null as unspecified.
 */
@Parcelize
data class Conditions(
    @SerializedName("android_version") val androidVersion: String? = null,
    @SerializedName("location") val location: Location? = null,
    @SerializedName("network") val network: Network? = null,
    @SerializedName("power") val power: Power? = null
) : Parcelable {

    @Parcelize
    data class Condition(
        @SerializedName("operator") val operator: Operator,
        @SerializedName("value") val value: Long? = null
    ) : Parcelable {

        /**
         * Gson reads either the lowercase name or its uppercase alternate but writes only the
         * lowercase name, which value repeats.
         */
        enum class Operator(val value: String) {
            @SerializedName(value = "equal", alternate = ["EQUAL"]) Equal("equal"),
            @SerializedName(value = "less", alternate = ["LESS"]) Less("less"),
            @SerializedName(value = "less_or_equal", alternate = ["LESS_OR_EQUAL"]) LessOrEqual("less_or_equal"),
            @SerializedName(value = "not_equal", alternate = ["NOT_EQUAL"]) NotEqual("not_equal"),
            @SerializedName(value = "more", alternate = ["MORE"]) More("more"),
            @SerializedName(value = "more_or_equal", alternate = ["MORE_OR_EQUAL"]) MoreOrEqual("more_or_equal"),
        }

        // Compares the configured value against the given status; a missing value never matches.
        fun evaluate(status: Long): Boolean {
            value ?: return false

            // The configured value is the left operand, so Less means value < status: with value
            // 10 and status 15, Less is true and More is false.
            return when (operator) {
                Operator.Equal -> value == status
                Operator.Less -> value < status
                Operator.LessOrEqual -> value <= status
                Operator.NotEqual -> value != status
                Operator.More -> value > status
                Operator.MoreOrEqual -> value >= status
            }
        }
    }
}
