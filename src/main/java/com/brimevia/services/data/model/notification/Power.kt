/*
 * Holds parcelable boot-time and up-time thresholds read from JSON, each exposed as a
 * Conditions.Condition that pairs an operator with a value.
 */
package com.brimevia.services.data.model.notification

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class Power(
    @SerializedName("boot_time")
    private val _bootTime: Long? = null,

    @SerializedName("boot_time_condition")
    private val _bootTimeCondition: Conditions.Condition.Operator? = null,

    @SerializedName("up_time")
    private val _upTime: Long? = null,

    @SerializedName("up_time_condition")
    private val _upTimeCondition: Conditions.Condition.Operator? = null
) : Parcelable {
    fun getBootTime(): Conditions.Condition? {
        // A condition exists only when its operator is present; an operator with no value still
        // yields a condition carrying null.
        return _bootTimeCondition?.let {
            Conditions.Condition(it,_bootTime)
        }
    }

    fun getUpTime(): Conditions.Condition? {
        return _upTimeCondition?.let {
            Conditions.Condition(it,_upTime)
        }
    }

}
