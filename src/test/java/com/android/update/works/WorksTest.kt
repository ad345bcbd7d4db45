/*
 * Robolectric tests for the scheduled work, with device.passTime advancing simulated time so due
 * jobs run. A boot broadcast makes ConnectionService apply deviceControl's interval and
 * allowLocal. The service then schedules or cancels the periodic JobPoolingOTAUpdateWork through
 * JobScheduler, and each run of that job makes one OTA check. RebootCheckWork compares the build
 * saved before a reboot with the current one and removes the saved package.
 */
package com.android.update.works

import android.app.job.JobScheduler
import android.content.Intent
import android.os.Build
import com.android.update.newDevice
import com.android.update.services.ConnectionService
import com.android.update.utils.SharedPreferences
import com.android.update.utils.Utils
import com.android.update.utils.WorkUtils
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WorksTest {

    private val device = newDevice()
    private val scheduler = device.app.getSystemService(JobScheduler::class.java)!!
    /**
     * WorkUtils.jobId turns the work name into the id JobScheduler knows the job by.
     */
    private val pollId = WorkUtils.jobId("JobPoolingOTAUpdateWork")

    @Test
    fun getConfigsSchedulesThePeriodicPoll() {
        // The interval counts in minutes: 30 becomes 30 * 60_000 = 1,800,000 ms on the job.
        device.deviceControl.interval = 30
        device.deviceControl.allowLocal = true

        device.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        device.passTime(Duration.ofSeconds(30))

        val poll = scheduler.getPendingJob(pollId)!!
        assertTrue(poll.isPeriodic)
        assertEquals(30 * 60_000L, poll.intervalMillis)
        assertTrue(Utils.getBooleanPreference(device.app, Utils.PREF_ALLOW_LOCAL, false))
        // The service stopped itself and let device control go.
        assertNull(device.service(ConnectionService::class.java))
        // Exactly one service connection was unbound, the one to device control.
        assertEquals(1, org.robolectric.Shadows.shadowOf(device.app).unboundServiceConnections.size)
    }

    @Test
    fun getConfigsCancelsThePollWhenOtaIsOff() {
        // The job is enqueued first, so an interval of 0 has something to cancel.
        JobPoolingOTAUpdateWork.enqueuePeriodicRequest(30, false)
        device.deviceControl.interval = 0

        device.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        device.passTime(Duration.ofSeconds(30))

        assertNull(scheduler.getPendingJob(pollId))
    }

    @Test
    fun periodicPollChecksForAnUpdateThroughDeviceControl() {
        JobPoolingOTAUpdateWork.enqueuePeriodicRequest(30, false)

        // The first periodic run comes after one full interval of 30 minutes.
        device.passTime(Duration.ofMinutes(30))

        assertEquals(1, device.deviceControl.checks)
        assertTrue(ShadowLog.getLogsForTag("OTAUpdateService3").any { it.msg == "No new ota." })
        // A run of the poll also sets the periodic flag.
        assertTrue(Utils.getBooleanPreference(device.app, Utils.PREF_CHECK_CONFIGS_PERIODICALLY, false))
        // It keeps polling.
        device.passTime(Duration.ofMinutes(30))
        assertEquals(2, device.deviceControl.checks)
    }

    @Test
    fun rebootCheckTellsWhetherTheUpdateTookAndRemovesThePackage() {
        val zip = File.createTempFile("ota", ".zip")
        SharedPreferences.setVersionBeforeReboot(device.app)
        SharedPreferences.setLastOtaZipPath(device.app, zip)
        // Moving Build.TIME one day (86,400,000 ms) forward makes the current build differ from
        // the one saved at setVersionBeforeReboot.
        ReflectionHelpers.setStaticField(Build::class.java, "TIME", Build.TIME + 86_400_000L)

        // The check is scheduled 40 seconds out, so passTime must cover at least that much.
        WorkUtils.enqueueDelayedRequest(device.app, "RebootCheckWork", RebootCheckWork::class.java, 40, java.util.concurrent.TimeUnit.SECONDS)
        device.passTime(Duration.ofSeconds(40))

        assertTrue(ShadowLog.getLogsForTag("RebootCheckWork").first().msg.startsWith("Update installed"))
        assertFalse(zip.exists())
        // The package is deleted and its saved path is cleared.
        assertNull(SharedPreferences.getLastOtaZipPath(device.app))
    }

    @Test
    fun rebootCheckTellsWhenTheBuildDidNotChange() {
        // Build.TIME is left unchanged, so the saved version matches the running build.
        SharedPreferences.setVersionBeforeReboot(device.app)

        WorkUtils.enqueueDelayedRequest(device.app, "RebootCheckWork", RebootCheckWork::class.java, 40, java.util.concurrent.TimeUnit.SECONDS)
        device.passTime(Duration.ofSeconds(40))

        assertTrue(ShadowLog.getLogsForTag("RebootCheckWork").first().msg.startsWith("Update not installed"))
    }
}
