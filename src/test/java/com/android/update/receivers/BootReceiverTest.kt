package com.android.update.receivers

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.android.update.R
import com.android.update.Update
import com.android.update.utils.SharedPreferences
import com.android.update.utils.Utils
import com.android.update.utils.WorkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun pendingJob(name: String): JobInfo? =
        context.getSystemService(JobScheduler::class.java)!!.getPendingJob(WorkUtils.jobId(name))

    @Test
    fun startsAsNonAbDeviceWithItsResources() {
        val app = Update.instance!!
        assertNull(app.updateManager)
        assertEquals("com.android.devicecontrol", app.getString(R.string.device_control_package))
        assertEquals("Unknown", app.getString(com.brimevia.services.R.string.device_info_uptime_unknown))
    }

    @Test
    fun bootSchedulesGetConfigsAndRebootCheck() {
        val protectedContext = Utils.getContext(context)!!
        Utils.saveStringPreference(protectedContext, Utils.PREF_OTA_CONFIGS, "cached")
        SharedPreferences.setRebootReasonUpdate(protectedContext)

        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals("", Utils.getStringPreference(protectedContext, Utils.PREF_OTA_CONFIGS))
        val getConfigs = pendingJob("GetConfigsWork")!!
        assertEquals(30_000L, getConfigs.minLatencyMillis)
        assertEquals(JobInfo.NETWORK_TYPE_NONE, getConfigs.networkType)
        val rebootCheck = pendingJob("RebootCheckWork")!!
        assertEquals(40_000L, rebootCheck.minLatencyMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, rebootCheck.networkType)
        assertEquals(false, SharedPreferences.isRebootReasonUpdate(protectedContext))
    }

    @Test
    fun secondBootCompletedInTheSameBootIsFiltered() {
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        context.getSystemService(JobScheduler::class.java)!!.cancelAll()

        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertNull(pendingJob("GetConfigsWork"))
        // Any other action is not filtered by the booted-again flag.
        BootReceiver().onReceive(context, Intent("com.android.update.OTHER"))
        assertNotNull(pendingJob("GetConfigsWork"))
    }
}
