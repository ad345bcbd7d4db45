/*
 * Checks that model classes come back unchanged from Gson JSON and from Parcels. It also checks
 * that enum lookups map codes and text, including the fallbacks for unknown values, and how
 * notification conditions evaluate and which defaults apply. parceled writes a value with
 * writeParcelable, which puts the class name first. It rewinds, reads the value back with that
 * class's loader and recycles the parcel in finally. Classes without a reliable equality check are
 * compared by toString.
 */
package com.brimevia.services.data.model

import android.os.Parcel
import android.os.Parcelable
import com.brimevia.services.data.model.box.Configs
import com.brimevia.services.data.model.box.NetworkSecurityType
import com.brimevia.services.data.model.box.Push
import com.brimevia.services.data.model.notification.Conditions
import com.brimevia.services.data.model.notification.Conditions.Condition.Operator
import com.brimevia.services.data.model.notification.Notification
import com.brimevia.services.data.model.notification.NotificationFrequency
import com.brimevia.services.data.model.notification.NotificationPosition
import com.brimevia.services.data.model.notification.NotificationType
import com.brimevia.services.model.AutoNetworkInfo
import com.brimevia.services.model.ConfigData
import com.brimevia.services.newapiretrofit.models.AppData
import com.brimevia.services.newapiretrofit.models.AppsUpdateData
import com.brimevia.services.newapiretrofit.models.BootstrapData
import com.brimevia.services.newapiretrofit.models.ConfigDataNew
import com.brimevia.services.newapiretrofit.models.Device
import com.brimevia.services.newapiretrofit.models.Rcu
import com.brimevia.services.newapiretrofit.models.Rom
import com.brimevia.services.newapiretrofit.models.SoundFormat
import com.brimevia.services.newapiretrofit.models.SoundType
import com.brimevia.services.newapiretrofit.models.SpeedTest
import com.brimevia.services.utils.GsonInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {

    /**
     * The shared Gson from GsonInstance, so JSON field names follow the models' own mappings.
     */
    private val gson = GsonInstance.getInstance().gson

    /** Through a Parcel as Android carries it: the class name, then what the class writes. */
    private fun <T : Parcelable> parceled(value: T): T {
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(value, 0)
            // Without rewinding, reading would start at the end of the written data.
            parcel.setDataPosition(0)
            return parcel.readParcelable(value.javaClass.classLoader)!!
        } finally {
            // recycle runs even when reading throws, so the pooled parcel is always returned.
            parcel.recycle()
        }
    }

    @Test
    fun modelsComeBackFromJsonAndParcelsAsTheyWent() {
        // The JSON key build_number fills buildNumber2, and force fills isForceUpdate.
        val rom = gson.fromJson("""{"id":"r1","status":1,"build_number":"b","force":true,"allowed_builds":["x"]}""", Rom::class.java)
        assertEquals("b", rom.buildNumber2)
        assertTrue(rom.isForceUpdate)
        // What the constructor holds travels; the id of its base class does not.
        assertEquals(rom, parceled(rom))
        // A Rom without a status reads back with a null status.
        assertNull(parceled(Rom()).status)

        val appData = gson.fromJson("""{"package":"com.example","versionCode":"3"}""", AppData::class.java)
        assertEquals("com.example", appData.packageName)
        assertEquals(appData, parceled(appData))
        val update = AppsUpdateData(listOf(appData))
        assertEquals(update.toString(), parceled(update).toString())

        val device = Device(uuid = "u", wifiSecurity = NetworkSecurityType.Wpa, wifiIsHidden = true)
        assertEquals(device, parceled(device))
        val configs = Configs(push = Push(enabled = true, tags = listOf("t")), speedtest = SpeedTest())
        assertEquals(configs.toString(), parceled(configs).toString())
        val configData = ConfigData(configs)
        assertEquals(configData.toString(), parceled(configData).toString())
        val bootstrap = BootstrapData(device = device)
        assertEquals(device, parceled(bootstrap).device)
        val configDataNew = gson.fromJson("""{"speedTest":{"interval":5}}""", ConfigDataNew::class.java)
        assertEquals(configDataNew.toString(), parceled(configDataNew).toString())
        val rcu = Rcu().apply { battery = 80 }
        assertEquals(80, parceled(rcu).battery)
        val info = AutoNetworkInfo(true, "p", NetworkSecurityType.Wep, "s")
        assertEquals(info, parceled(info))

        val notification = gson.fromJson("""{"id":"n1","frequency":"daily","dismiss_time":30}""", Notification::class.java)
        assertEquals(notification.toString(), parceled(notification).toString())
    }

    @Test
    fun enumMappings() {
        // Encoding 5 maps to Ac3, and an unknown 999 falls back to Default. fromEncodings joins
        // names with " | ", and an empty array gives "Default".
        assertEquals(SoundFormat.Ac3, SoundFormat.fromEncoding(5))
        assertEquals(SoundFormat.Default, SoundFormat.fromEncoding(999))
        assertEquals("AC3 | MP3", SoundFormat.fromEncodings(intArrayOf(5, 9)))
        assertEquals("Default", SoundFormat.fromEncodings(intArrayOf()))
        // Unknown type numbers such as -5 give Unknown, and a null error code gives
        // HTTP_SERVER_INTERNAL_ERROR.
        assertEquals(SoundType.Type.Bluetooth, SoundType.fromType(26).value)
        assertEquals(SoundType.Unknown, SoundType.fromType(-5))
        assertEquals(ApiErrorStatus.HTTP_UNAUTHORIZED, ApiErrorStatus.fromCode(401))
        assertEquals(ApiErrorStatus.HTTP_SERVER_INTERNAL_ERROR, ApiErrorStatus.fromCode(null))
        assertEquals(NetworkSecurityType.Wpa, NetworkSecurityType.from("WPA"))
        // Text that matches no type, such as "wpa3", gives None.
        assertEquals(NetworkSecurityType.None, NetworkSecurityType.from("wpa3"))
    }

    @Test
    fun notificationConditionsAndDefaults() {
        // The threshold is on the left: Less with 10 is 10 < 15, true, and 10 < 5, false.
        // MoreOrEqual holds at exactly 10. A null threshold makes Equal false even for 0.
        assertTrue(Conditions.Condition(Operator.Less, 10).evaluate(15))
        assertFalse(Conditions.Condition(Operator.Less, 10).evaluate(5))
        assertTrue(Conditions.Condition(Operator.MoreOrEqual, 10).evaluate(10))
        assertTrue(Conditions.Condition(Operator.NotEqual, 10).evaluate(11))
        assertFalse(Conditions.Condition(Operator.Equal, null).evaluate(0))

        // The conditions field holds JSON inside a JSON string and is parsed into objects. There,
        // up_time_condition "LESS" becomes Operator.Less, and the absent boot time stays null.
        val notification = gson.fromJson(
            """{"id":"n1","start_time":"2025-01-01T10:00","dismiss_text":"Close","conditions":"{\"power\":{\"up_time\":60,\"up_time_condition\":\"LESS\"}}"}""",
            Notification::class.java
        )
        assertEquals(Operator.Less, notification.conditions!!.power!!.getUpTime()!!.operator)
        assertNull(notification.conditions!!.power!!.getBootTime())
        // Fields missing from the JSON take defaults: Once, BottomRight, PopUp and touchable.
        // lastScheduledTime takes the value of start_time.
        assertEquals(NotificationFrequency.Once, notification.frequency)
        assertEquals(NotificationPosition.BottomRight, notification.position)
        assertEquals(NotificationType.PopUp, notification.type)
        assertEquals("2025-01-01T10:00", notification.lastScheduledTime)
        assertTrue(notification.isTouchable)
        // A conditions string that is not valid JSON gives null conditions instead of failing the
        // parse.
        assertNull(gson.fromJson("""{"id":"n2","conditions":"{not json"}""", Notification::class.java).conditions)
    }
}
