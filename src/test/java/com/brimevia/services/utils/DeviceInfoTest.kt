/*
 * Checks Utils and NetworkUtils helpers in Robolectric's host environment, setting shadow system
 * services where a figure must be known. Memory comes in bytes from a shadowed ActivityManager and
 * is reported in megabytes in several return shapes, while storage only has to add up. The
 * remaining tests cover developer settings, DRM probes that find nothing on the host, the
 * installed-app lists, the hex and random-string helpers, and the mapping from telephony network
 * types to NetworkUtils buckets.
 */
package com.brimevia.services.utils

import android.app.ActivityManager
import android.provider.Settings
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun memoryAndStorageFiguresAreInMegabytes() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 2048L * 1048576; availMem = 512L * 1048576 })

        assertEquals(listOf("2048", "512"), Utils.getMemoryInfo(app).toList())
        assertEquals(mapOf("quantity" to "2048", "used" to "1536", "free" to "512"), Utils.getMemoryInfo2(app))
        assertEquals("1536", Utils.getMemoryInfo3(app).getString("used"))
        assertEquals("""{"total":2048,"used":1536,"free":512}""", GsonInstance.getInstance().gson.toJson(Utils.getMemoryInfo4(app)))
        val storage = Utils.getExternalStorage2()
        // Storage is the host's real disk, so only quantity = used + free is checked, within 1.
        assertTrue(Math.abs(storage.getValue("quantity").toLong() - storage.getValue("used").toLong() - storage.getValue("free").toLong()) <= 1)
    }

    @Test
    fun settingsAndProbesOfTheHost() {
        assertFalse(Utils.isDeveloperModeEnabled(app))
        // Sets both the development-settings flag and the ADB flag to 1, after which both helpers
        // below report true.
        Settings.Secure.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Secure.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        assertTrue(Utils.isDeveloperModeEnabled(app))
        assertTrue(Utils.isDebugEnabled(app))

        // The host has no DRM: every probe says so.
        assertFalse(Utils.isWidevineL1Supported())
        assertFalse(Utils.isPlayReadySupported())
        assertEquals("", Utils.getWidevineKeyboxId())
        // A CA file that cannot be found yields null rather than an exception.
        assertNull(Utils.getSSLContext(app, "missing-ca.pem"))
        // Uptime must be non-negative; no exact figure is checked.
        assertTrue(Utils.getUptimeInMinutes(app).toLong() >= 0)
        // The app itself is a user app.
        assertTrue(Utils.getInstalledApplications(app).any { it["package_name"] == app.packageName })
        assertTrue(Utils.getInstalledSystemApplications(app).none { it["package_name"] == app.packageName })
    }

    @Test
    fun textHelpers() {
        // Each byte becomes two lowercase hex digits, with negatives taken as unsigned: −1 gives
        // ff.
        assertEquals("00ff7f", Utils.bytesToHex(byteArrayOf(0, -1, 127)))
        assertEquals(listOf("ab", "cd", "ef"), Utils.chunkString("abcdef", 2))
        // A piece shorter than the chunk size is dropped, so "a" split into twos gives an empty
        // list.
        assertEquals(emptyList<String>(), Utils.chunkString("a", 2))
        assertTrue(Utils.getRandomHexString(12).matches(Regex("[0-9a-f]{12}")))
        // The alphanumeric helper uses only uppercase letters and digits.
        assertTrue(Utils.randomAlphaNumeric(8).matches(Regex("[A-Z0-9]{8}")))
    }

    @Test
    fun mobileNetworkBucketsAndBluetoothAddress() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        for ((type, bucket) in listOf(TelephonyManager.NETWORK_TYPE_EDGE to NetworkUtils.MOBILE_GSM,
                TelephonyManager.NETWORK_TYPE_HSPA to NetworkUtils.MOBILE_3G, TelephonyManager.NETWORK_TYPE_LTE to NetworkUtils.MOBILE_4G,
                TelephonyManager.NETWORK_TYPE_NR to NetworkUtils.MOBILE_STATUS_OFF)) {
            telephony.setNetworkType(type)
            assertEquals(bucket, NetworkUtils.getMobileNetworkType(app))
        }
        // The shadow reports no signal, so the strength is 0.
        assertEquals(0, NetworkUtils.getMobileSignalStrength(app))
        val address = NetworkUtils.getBluetoothMacAddress()
        // The host may have no Bluetooth address; if one is returned, it must be lowercase.
        assertTrue(address == null || address == address.lowercase())
    }
}
