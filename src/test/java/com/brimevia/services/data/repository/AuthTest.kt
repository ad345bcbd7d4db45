/*
 * Drives the auth flow behind the box repository against the local Backend and checks exactly
 * which requests reach the box, and in what order. Each check reads the box's request log through
 * requestsAfter, which keeps only the entries added while its block ran. Handshake timing is
 * rewound through IAuthRepository.saveHandshake to force a token refresh or a full new handshake.
 * box and auth are getters that ask Koin on every access rather than holding one instance.
 */
package com.brimevia.services.data.repository

import android.net.ConnectivityManager
import com.brimevia.services.Backend
import com.brimevia.services.network.RequestResult
import com.brimevia.services.utils.extensions.errorData
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    /**
     * A var because lockedDeviceGetsTheLockedAnswer closes this one and starts another on its own
     * data file; tearDown then closes whichever is current.
     */
    private var backend = Backend()
    private val box get() = get<IBoxRepository>(IBoxRepository::class.java)
    private val auth get() = get<IAuthRepository>(IAuthRepository::class.java)

    @After
    fun tearDown() = backend.close()

    /**
     * Counts the log before running block, so the returned list holds only the requests made by
     * block, in order. runBlocking lets the suspend calls finish before the slice is taken.
     */
    private fun requestsAfter(block: suspend () -> Unit): List<String> {
        val before = backend.box.requests.size
        runBlocking { block() }
        return backend.box.requests.drop(before)
    }

    @Test
    fun firstCallHandshakesAndStoresTheHandshake() {
        // Taken before the handshake so the expiration window below allows for the time the call
        // itself takes.
        val start = System.currentTimeMillis()

        assertEquals(listOf("GET handshake", "GET device"), requestsAfter { assertTrue(box.getDevice() is RequestResult.Success) })

        val handshake = auth.handshake!!
        assertEquals("5f0c2a9e-1b7d-4e3a-9c6f-2d8b4a7e1f30", auth.jwtAccessToken!!.operatorId)
        val expiration = auth.expiration!!
        // Expiration must be about one hour after the handshake: from start plus 3,600,000 ms to
        // now plus 3,600,000 ms, each end widened by 5 s.
        assertTrue(expiration.expiration in start + 3_600_000 - 5_000..System.currentTimeMillis() + 3_600_000 + 5_000)
        // The refresh expiration comes from the same issue time: expiration minus one hour plus
        // 86,400,000 ms, which is one day.
        assertEquals(expiration.expiration - 3_600_000 + 86_400_000, expiration.refreshExpiration)
        // The token is used as long as it is valid.
        assertEquals(listOf("GET device"), requestsAfter { box.getDevice() })
        assertEquals(handshake, auth.handshake)
    }

    @Test
    fun expiredTokenIsRefreshedAndExpiredRefreshTokenLeadsToANewHandshake() {
        runBlocking { box.getDevice() }
        val now = System.currentTimeMillis()

        // Rewinds the save time by 3,601,000 ms. That is one second past the hour-long token but
        // well inside the day-long refresh window, so the next call refreshes rather than
        // handshaking.
        auth.saveHandshake(auth.handshake, 200, now - 3_601_000)
        assertEquals(listOf("GET refresh", "GET device"), requestsAfter { assertTrue(box.getDevice() is RequestResult.Success) })

        // 86,401,000 ms back is past the refresh window as well, so the repository must start over
        // with a full handshake.
        auth.saveHandshake(auth.handshake, 200, now - 86_401_000)
        assertEquals(listOf("GET handshake", "GET device"), requestsAfter { assertTrue(box.getDevice() is RequestResult.Success) })
    }

    @Test
    fun rejectedTokenIsDroppedForANewHandshake() {
        runBlocking { box.getDevice() }
        val rejected = auth.handshake!!.accessToken
        // The server now rejects the token the client still holds. The expected log shows the
        // device call failing, then a new handshake, then one retried device call.
        backend.box.expireAccessTokens()

        assertEquals(listOf("GET device", "GET handshake", "GET device"), requestsAfter { assertTrue(box.getDevice() is RequestResult.Success) })
        assertTrue(auth.handshake!!.accessToken != rejected)
    }

    @Test
    fun lockedDeviceGetsTheLockedAnswer() {
        backend.close()
        val data = File.createTempFile("box-data", ".json")
        // Copies the shared box data to a temp file with the quoted LOCKED-SERIAL value replaced
        // by unknown, and starts a fresh Backend on that file.
        data.writeText(File("stubs/box/box-data.json").readText().replace("\"LOCKED-SERIAL\"", "\"unknown\""))
        backend = Backend(data)

        val result = runBlocking { box.getDevice() }

        val error = (result as RequestResult.Error).error
        assertEquals(true, error.errorData!!.data!!.lock)
        // The failed handshake saves nothing, and no device request follows it.
        assertNull(auth.handshake)
        assertEquals(listOf("GET handshake"), backend.box.requests)
    }

    @Test
    fun withoutInternetNothingIsSent() {
        // With no active network in the shadowed ConnectivityManager, the call fails with an
        // IOException and the box log stays empty.
        shadowOf(backend.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        val result = runBlocking { box.getLockStatus() }

        assertTrue((result as RequestResult.Error).error is IOException)
        assertTrue(backend.box.requests.isEmpty())
    }
}
