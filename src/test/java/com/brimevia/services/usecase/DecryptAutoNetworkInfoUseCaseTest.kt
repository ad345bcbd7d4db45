/*
 * Checks that DecryptAutoNetworkInfoUseCase turns the stored device's Wi-Fi password into an
 * AutoNetworkInfo using the operator id from the saved access token. The result is null when the
 * password, the token or the matching operator is missing. The use case is fetched from Koin on
 * each call. A getDevice call on the box repository both handshakes and stores the device that is
 * decrypted.
 */
package com.brimevia.services.usecase

import com.brimevia.services.Backend
import com.brimevia.services.data.local.DeviceDao
import com.brimevia.services.data.model.Handshake
import com.brimevia.services.data.model.box.NetworkSecurityType
import com.brimevia.services.data.repository.IAuthRepository
import com.brimevia.services.data.repository.IBoxRepository
import com.brimevia.services.model.AutoNetworkInfo
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecryptAutoNetworkInfoUseCaseTest {

    private val backend = Backend()
    private val decrypt get() = get<DecryptAutoNetworkInfoUseCase>(DecryptAutoNetworkInfoUseCase::class.java)

    @After
    fun tearDown() = backend.close()

    @Test
    fun wifiPasswordIsDecryptedWithTheOperatorOfTheToken() {
        // Before any box call there is no stored device or token, so there is nothing to decrypt.
        assertNull(decrypt())
        runBlocking { get<IBoxRepository>(IBoxRepository::class.java).getDevice() }

        val info = decrypt()!!
        assertEquals(AutoNetworkInfo(false, "box-wifi-secret", NetworkSecurityType.Wpa, "BoxWifi"), info)
        // toString masks the password with one asterisk per character; box-wifi-secret has 15.
        assertEquals("AutoNetworkInfo(isHidden=false, password=***************, security=Wpa, ssid=BoxWifi)", info.toString())
    }

    @Test
    fun withoutPasswordTokenOrTheRightKeyThereIsNothing() {
        runBlocking { get<IBoxRepository>(IBoxRepository::class.java).getDevice() }
        val auth = get<IAuthRepository>(IAuthRepository::class.java)
        val device = DeviceDao.getInstance().getDevice()!!

        DeviceDao.getInstance().setDevice(device.copy(wifiPassword = null))
        assertNull(decrypt())

        DeviceDao.getInstance().setDevice(device)
        // Builds a header.claims.signature token whose operator id differs from the one the box
        // handshake gives, so decrypting with it yields null.
        val claims = Base64.getEncoder().encodeToString("""{"operator_id":"00000000-0000-0000-0000-000000000000"}""".toByteArray())
        auth.saveHandshake(Handshake("id", "Bearer", "h.$claims.s", "r", 3600, 86400), System.currentTimeMillis())
        assertNull(decrypt())

        // With no handshake saved there is no operator id at all.
        auth.saveHandshake(null, System.currentTimeMillis())
        assertNull(decrypt())
    }
}
