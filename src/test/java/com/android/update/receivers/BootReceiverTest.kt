/*
 * Robolectric tests of BootReceiver's scheduling. A boot empties the cached OTA configs, clears
 * the reboot-reason flag and schedules GetConfigsWork and RebootCheckWork. An A/B device, booted
 * through a custom BOOT_COMPLETED action, gets the diagnostics job instead of RebootCheckWork.
 * After a boot, a null intent schedules nothing while another action still does.
 */
package com.android.update.receivers

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import com.android.update.device.DeviceHost
import com.android.update.newDevice
import com.android.update.utils.SharedPreferences
import com.android.update.utils.Utils
import com.android.update.utils.WorkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    /** The device's properties are read-only on a device: back to a non-A/B device before Android tears the app down. */
    @After
    fun restoreProperties() = DeviceHost.setProperties()

    private val device = newDevice()

    private fun pendingJob(id: Int): JobInfo? = device.app.getSystemService(JobScheduler::class.java)!!.getPendingJob(id)

    @Test
    fun bootSchedulesGetConfigsAndRebootCheck() {
        val protectedContext = Utils.getContext(device.app)!!
        // Both are set first so the boot can be seen to clear them.
        Utils.saveStringPreference(protectedContext, Utils.PREF_OTA_CONFIGS, "cached")
        SharedPreferences.setRebootReasonUpdate(protectedContext)

        device.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals("", Utils.getStringPreference(protectedContext, Utils.PREF_OTA_CONFIGS))
        val getConfigs = pendingJob(WorkUtils.jobId("GetConfigsWork"))!!
        // GetConfigsWork waits at least 30 000 ms with no network needed, while RebootCheckWork
        // waits 40 000 ms, 10 s longer, for any network.
        assertEquals(30_000L, getConfigs.minLatencyMillis)
        assertEquals(JobInfo.NETWORK_TYPE_NONE, getConfigs.networkType)
        val rebootCheck = pendingJob(WorkUtils.jobId("RebootCheckWork"))!!
        assertEquals(40_000L, rebootCheck.minLatencyMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, rebootCheck.networkType)
        assertFalse(SharedPreferences.isRebootReasonUpdate(protectedContext))
        // Diagnostics run on A/B devices only.
        assertNull(pendingJob(30))
    }

    @Test
    fun bootOfAbDeviceSchedulesDiagnostics() {
        // A second newDevice call resets the service state again and marks the device A/B before
        // the boot broadcast.
        newDevice("ro.build.ab_update=true").broadcast(Intent("com.brimevia.persistentrestartapps.BOOT_COMPLETED"))

        assertNotNull(pendingJob(30))
        assertNull(pendingJob(WorkUtils.jobId("RebootCheckWork")))
    }

    @Test
    fun secondBootCompletedInTheSameBootIsFiltered() {
        device.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Emptying the scheduler lets the next asserts see only the jobs the later calls add.
        device.app.getSystemService(JobScheduler::class.java)!!.cancelAll()

        // A null intent after the boot schedules no GetConfigsWork.
        BootReceiver().onReceive(device.app, null)
        assertNull(pendingJob(WorkUtils.jobId("GetConfigsWork")))

        // Any other action is not filtered by the booted-again flag.
        BootReceiver().onReceive(device.app, Intent("com.android.update.OTHER"))
        assertNotNull(pendingJob(WorkUtils.jobId("GetConfigsWork")))
    }
}
