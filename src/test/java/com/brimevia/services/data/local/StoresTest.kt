/*
 * Robolectric tests for the local stores: the DAOs, DataPreferences, DeviceConnectionHelper and
 * PreferenceUtils. The Backend created with each instance starts Koin with servicesModule, so
 * get<DataPreferences> resolves. Its close, called from tearDown, stops Koin and the box server.
 * The tests cover what each store keeps after writes, nulls and mixed types, and what survives
 * concurrent updates.
 */
package com.brimevia.services.data.local

import com.brimevia.services.Backend
import com.brimevia.services.data.model.box.Configs
import com.brimevia.services.data.model.connection.DeviceConnection
import com.brimevia.services.data.model.connection.DeviceConnectionStatus
import com.brimevia.services.model.ConfigData
import com.brimevia.services.newapiretrofit.models.DataSync
import com.brimevia.services.newapiretrofit.models.Device
import com.brimevia.services.newapiretrofit.models.ReleaseData
import com.brimevia.services.newapiretrofit.models.Status
import com.brimevia.services.utils.DataPreferences
import com.brimevia.services.utils.DataPreferences.Key
import com.brimevia.services.utils.DeviceConnectionHelper
import com.brimevia.services.utils.PreferenceUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    /**
     * Koin can be started only once at a time, so each instance's Backend must be closed in
     * tearDown before the next test starts it again.
     */
    private val backend = Backend()

    @After
    fun tearDown() = backend.close()

    @Test
    fun configDataDaoKeepsTheRestWhenTheReleaseChanges() {
        val dao = ConfigDataDao.instance
        // Setting only release data leaves the config data null.
        dao.setReleaseData(ReleaseData())
        assertNull(dao.getConfigData())

        dao.setConfigData(ConfigData(Configs(speedtest = com.brimevia.services.newapiretrofit.models.SpeedTest()), DataSync()))
        // Setting the config data after the release at 518 leaves no release data. Setting a
        // release afterwards, though, keeps the config with its speedtest.
        assertNull(dao.getReleaseData())
        dao.setReleaseData(ReleaseData())
        assertTrue(dao.getReleaseData() != null && dao.getConfigData()!!.configs!!.speedtest != null)

        // null removes the stored config.
        dao.setConfigData(null)
        assertNull(dao.getConfigData())
    }

    @Test
    fun deviceAndStatusDaosStoreAndRemove() {
        DeviceDao.getInstance().setDevice(Device(uuid = "box-uuid-1"))
        assertEquals("box-uuid-1", DeviceDao.getInstance().getDevice()!!.uuid)
        DeviceDao.getInstance().setDevice(null)
        assertNull(DeviceDao.getInstance().getDevice())

        // A status with sections left out reads back.
        StatusDao.getInstance().setStatus(Status().apply { apps = JsonObject().apply { addProperty("installed", 3) } })
        assertEquals(3, StatusDao.getInstance().getStatus()!!.apps.get("installed").asInt)
        StatusDao.getInstance().setStatus(null)
        assertNull(StatusDao.getInstance().getStatus())
    }

    @Test
    fun dataPreferencesKeepEachTypeAndObjectsInBothStores() = runBlocking {
        val preferences = get<DataPreferences>(DataPreferences::class.java)
        preferences.putString(Key.PREF_HANDSHAKE_ID, "id-1")
        preferences.putBoolean(Key.PREF_IS_HANDSHAKED, true)
        preferences.putInt(Key.PREF_HANDSHAKE_CODE, 401)
        // putInt and then putLong on the same key: getLong reads 7, so the last write wins across
        // types.
        preferences.putLong(Key.PREF_HANDSHAKE_CODE, 7L)
        assertEquals("id-1", preferences.getString(Key.PREF_HANDSHAKE_ID))
        assertTrue(preferences.getBoolean(Key.PREF_IS_HANDSHAKED))
        assertEquals(7L, preferences.getLong(Key.PREF_HANDSHAKE_CODE))

        // put and get go through shared preferences, while putObject and getObject use the data
        // store. So an object written with put is not seen by getObject.
        preferences.put(Key.PREF_DEVICE, Device(uuid = "in-shared-preferences"))
        assertEquals("in-shared-preferences", preferences.get<Device>(Key.PREF_DEVICE)!!.uuid)
        assertNull(preferences.getObject<Device>(Key.PREF_DEVICE))

        // The flow is taken before the write, and first() still gives the latest value. After
        // putObject with null it gives null.
        val flow = preferences.getObjectFlow<Device>(Key.PREF_DEVICE)
        preferences.putObject(Key.PREF_DEVICE, Device(uuid = "in-data-store"))
        assertEquals("in-data-store", preferences.getObject<Device>(Key.PREF_DEVICE)!!.uuid)
        assertEquals("in-data-store", flow.first()!!.uuid)
        preferences.putObject<Device>(Key.PREF_DEVICE, null)
        assertNull(flow.first())
    }

    @Test
    fun deviceConnectionSettersChangeOnlyTheirPart() = runBlocking {
        assertNull(DeviceConnectionHelper.get())
        DeviceConnectionHelper.setBackEndStatus(DeviceConnectionStatus.GREEN)
        DeviceConnectionHelper.setPushStatus(DeviceConnectionStatus.RED)

        val connection = DeviceConnectionHelper.get()!!
        assertEquals(DeviceConnectionStatus.GREEN, connection.backEnd.status)
        // The socket status was never set, so it keeps the GRAY default.
        assertEquals(DeviceConnectionStatus.GRAY, connection.socket.status)
        assertEquals(DeviceConnectionStatus.RED, connection.push.status)
        DeviceConnectionHelper.setSocketStatus(DeviceConnectionStatus.YELLOW)
        // The DeviceConnection setters return the object, so chaining them builds the expected
        // value for the equality check.
        assertEquals(DeviceConnection().setBackEndStatus(DeviceConnectionStatus.GREEN)
            .setSocketStatus(DeviceConnectionStatus.YELLOW).setPushStatus(DeviceConnectionStatus.RED),
            DeviceConnectionHelper.getAsFlow().first())

        // Setters called at the same moment from two threads each keep their change.
        for (status in List(20) { DeviceConnectionStatus.values()[it % 2] }) {
            val start = CyclicBarrier(2)
            val setters = listOf<(DeviceConnectionStatus) -> Unit>(
                DeviceConnectionHelper::setBackEndStatus, DeviceConnectionHelper::setSocketStatus)
            // The CyclicBarrier releases both threads together. If one setter overwrote the
            // other's change with stale data, the pair checked below would not match.
            setters.map { setter -> thread { start.await(); setter(status) } }.forEach { it.join() }
            val both = DeviceConnectionHelper.get()!!
            assertEquals(status to status, both.backEnd.status to both.socket.status)
        }
    }

    @Test
    fun preferenceUtilsKeepValuesAndObjectsByClassAndType() {
        // The static prefs field is cleared, so PreferenceUtils starts from null as in a new
        // process.
        ReflectionHelpers.setStaticField(PreferenceUtils::class.java, "prefs", null)
        val app = backend.app
        // Absent keys read as "" for strings, false for booleans and null for objects.
        assertEquals("", PreferenceUtils.getString(app, "absent"))
        assertFalse(PreferenceUtils.getBoolean(app, "absent"))
        assertNull(PreferenceUtils.getFromPreferences(app, "absent", Device::class.java))

        PreferenceUtils.saveString(app, "text", "value")
        PreferenceUtils.saveLong(app, "number", 42L)
        PreferenceUtils.saveBoolean(app, "flag", true)
        PreferenceUtils.saveInPreferences(app, "device", Device(uuid = "u-1"))
        PreferenceUtils.saveInPreferences(app, "list", listOf("a", "b"))
        val deadline = System.currentTimeMillis() + 10_000
        // The test polls for up to 10 seconds, in 20 ms steps, until the list appears under
        // "list", because it does not count on it being readable at once.
        while (PreferenceUtils.getString(app, "list").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)

        assertEquals("value", PreferenceUtils.getString(app, "text"))
        assertEquals(42L, PreferenceUtils.getLong(app, "number"))
        assertTrue(PreferenceUtils.getBoolean(app, "flag"))
        assertEquals("u-1", (PreferenceUtils.getFromPreferences(app, "device", Device::class.java) as Device).uuid)
        // A TypeToken gives the generic List<String> type that a plain class can't express.
        assertEquals(listOf("a", "b"), PreferenceUtils.getFromPreferences(app, "list", object : TypeToken<List<String>>() {}.type))
    }
}
