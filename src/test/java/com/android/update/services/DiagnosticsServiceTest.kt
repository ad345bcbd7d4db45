/*
 * Robolectric test that DiagnosticsService works once per boot. The first run of the job with id
 * 30 stores the kernel's boot_id and logs the slot suffix and an engine status. A second run in
 * the same boot logs no slot suffix.
 */
package com.android.update.services

import android.app.job.JobInfo
import android.content.ComponentName
import com.android.update.device.DeviceHost
import com.android.update.newDevice
import com.android.update.startAbUpdate
import com.android.update.utils.SharedPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DiagnosticsServiceTest {

    /** The device's properties are read-only on a device: back to a non-A/B device before Android tears the app down. */
    @After
    fun restoreProperties() = DeviceHost.setProperties()

    private val device = newDevice()

    private fun logs() = ShadowLog.getLogsForTag("DiagnosticsService").map { it.msg }

    @Test
    fun runsOncePerBoot() {
        // Makes the device A/B and creates Update with its UpdateManager, through which the engine
        // status reaches the service.
        startAbUpdate()
        val job = JobInfo.Builder(30, ComponentName(device.app, DiagnosticsService::class.java)).build()

        device.runJob(job)

        // Read from the same kernel file and trimmed, as its content ends with a newline.
        val bootId = File("/proc/sys/kernel/random/boot_id").readText().trim()
        assertEquals(bootId, SharedPreferences.getPrevBootId(device.app))
        assertTrue(logs().any { it.startsWith("slotSuffix=_a") })
        // The engine stand-in's first status reached the service through the UpdateManager.
        assertTrue(logs().toString(), logs().any { it == "onEngineStatusUpdate UpdateEngine.UpdateStatusConstant= IDLE/0" })

        // Cleared so only the second run's logs are checked.
        ShadowLog.clear()
        device.runJob(job)
        assertTrue(logs().none { it.startsWith("slotSuffix") })
    }
}
