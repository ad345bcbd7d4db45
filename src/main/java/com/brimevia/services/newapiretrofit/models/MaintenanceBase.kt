/*
 * Holds a maintenance schedule shared by subclasses of Data. It has an on/off status, start and
 * end times and a time zone kept as raw strings, and one flag for each weekday. Gson maps each
 * field from the snake_case key given in @SerializedName. The class declares Parcelable without
 * implementing it, so each concrete subclass must write and read these fields itself for them to
 * survive parcelling.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName

abstract class MaintenanceBase : Data(), Parcelable {

    /**
     * Flags default to false and strings to null.
     */
    @SerializedName("maintenance_status")
    var maintenanceStatus: Boolean = false

    @SerializedName("maintenance_start_time")
    var maintenanceStartTime: String? = null

    @SerializedName("maintenance_end_time")
    var maintenanceEndTime: String? = null

    /**
     * The seven weekday flags are independent, so any combination of days can be set, including
     * none.
     */
    @SerializedName("maintenance_weekly_monday")
    var maintenanceWeeklyMonday: Boolean = false

    @SerializedName("maintenance_weekly_tuesday")
    var maintenanceWeeklyTuesday: Boolean = false

    @SerializedName("maintenance_weekly_wednesday")
    var maintenanceWeeklyWednesday: Boolean = false

    @SerializedName("maintenance_weekly_thursday")
    var maintenanceWeeklyThursday: Boolean = false

    @SerializedName("maintenance_weekly_friday")
    var maintenanceWeeklyFriday: Boolean = false

    @SerializedName("maintenance_weekly_saturday")
    var maintenanceWeeklySaturday: Boolean = false

    @SerializedName("maintenance_weekly_sunday")
    var maintenanceWeeklySunday: Boolean = false

    @SerializedName("maintenance_time_zone")
    var maintenanceTimeZone: String? = null

}
