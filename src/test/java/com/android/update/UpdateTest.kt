/*
 * Robolectric tests of the Update application's start-up. On a plain device it creates neither
 * updateManager nor workHandler and initialises Lokalise exactly once after a delay, counted in
 * ShadowLog. On an A/B device, recreated through startAbUpdate, it starts a live update_engine
 * thread that onTerminate ends.
 */
package com.android.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.android.update.device.DeviceHost
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /** The device's properties are read-only on a device: back to a non-A/B device before Android tears the app down. */
    @After
    fun restoreProperties() = DeviceHost.setProperties()

    @Test
    fun startsOnNonAbDeviceAndInitialisesLokaliseAfterItsDelay() {
        newDevice()
        val app = Update.instance!!
        assertNull(app.updateManager)
        assertNull(app.workHandler)
        assertEquals("com.android.devicecontrol", app.getString(R.string.device_control_package))
        assertEquals("Unknown", app.getString(com.brimevia.services.R.string.device_info_uptime_unknown))

        // Other tests' apps may initialise theirs meanwhile: the stand-in names the app.
        fun initialised() = ShadowLog.getLogsForTag("LokaliseSDK").count { it.msg.endsWith("with $app") }
        assertEquals(0, initialised())
        // 5.5 seconds has to be past the start-up delay: the count must move from 0 to exactly 1,
        // so a missing or a repeated initialisation fails.
        Thread.sleep(5500)
        assertEquals(1, initialised())
    }

    @Test
    fun startsUpdateEngineOnAbDeviceAndStopsItOnTerminate() {
        newDevice()
        val app = startAbUpdate()
        assertNotNull(app.updateManager)
        val thread = app.workHandler!!.looper.thread
        assertEquals("update_engine", thread.name)
        assertTrue(thread.isAlive)

        app.onTerminate()
        // join waits at most 2 seconds, and a thread still alive afterwards means onTerminate did
        // not end it.
        thread.join(2000)
        assertFalse(thread.isAlive)
    }
}
