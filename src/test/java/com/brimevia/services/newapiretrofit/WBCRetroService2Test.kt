/*
 * Tests the RxJava and blocking Retrofit client WBCRetroService2 against the Backend's box server.
 * Its singleton and Retrofit instances, PreferenceUtils.prefs and AuthDataUtils.data are all
 * static, so the constructor clears them before getInstance builds a client for this test's app.
 * Async calls take a scheduler and an observer; deliver passes in a TestObserver, waits for it,
 * and returns the single value and the thread it arrived on. Preference writes are checked through
 * waitFor, which polls for up to ten seconds.
 */
package com.brimevia.services.newapiretrofit

import com.brimevia.services.Backend
import com.brimevia.services.data.local.ConfigDataDao
import com.brimevia.services.data.local.DeviceDao
import com.brimevia.services.newapiretrofit.models.Data
import com.brimevia.services.newapiretrofit.models.DeviceControlData
import com.brimevia.services.newapiretrofit.models.ErrorFailure
import com.brimevia.services.newapiretrofit.models.PushyData
import com.brimevia.services.newapiretrofit.responses.NewResponse
import com.brimevia.services.utils.AuthDataUtils
import com.brimevia.services.utils.PreferenceUtils
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WBCRetroService2Test {

    private val backend = Backend()
    /**
     * Assigned in init only after the static fields are cleared, so getInstance cannot return a
     * client built for an earlier test's app.
     */
    private val service: WBCRetroService2

    init {
        // The client's static state lives as long as the JVM, which outlives each test's app.
        for (field in listOf("mInstance", "retrofit", "retroAuth", "retroProv", "retrofitCheck")) {
            ReflectionHelpers.setStaticField(WBCRetroService2::class.java, field, null)
        }
        // Cleared so preferences are opened again for this test's app.
        ReflectionHelpers.setStaticField(PreferenceUtils::class.java, "prefs", null)
        // Drops the auth data held in memory so no token from an earlier test is reused.
        AuthDataUtils.data = null
        service = WBCRetroService2.getInstance(backend.app)
    }

    @After
    fun tearDown() = backend.close()

    /** Runs an async call and returns what reached the observer, and on which thread. */
    private fun <T : Any> deliver(call: (TestObserver<T>) -> Unit): Pair<T, String> {
        val observer = TestObserver<T>()
        call(observer)
        // Blocks until completion or error. assertNoErrors then fails the test with the observer's
        // error if the call failed.
        observer.awaitTerminalEvent()
        observer.assertNoErrors()
        // single fails unless exactly one value arrived. lastThread shows which scheduler
        // delivered it.
        return observer.values().single() to observer.lastThread().name
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 50 ms. On timeout it returns silently, and the assertion that follows
        // reports the failure.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    @Test
    fun handshakeIsSavedInPreferencesAndAuthData() {
        val (response, thread) = deliver<NewResponse<Data>> { service.handShake(Schedulers.single(), it) }
        // The observer must be called on the scheduler passed in. Here that is RxJava's single
        // scheduler, whose threads are named RxSingleScheduler.
        assertTrue(thread, thread.startsWith("RxSingleScheduler"))
        assertEquals("unknown", response.data.id)
        // The overload without arguments sends no device-control-version header.
        assertNull(backend.box.headers["GET handshake"]!!.getFirst("device-control-version"))

        // Saves the token in memory at once; the copy in preferences is checked next through
        // waitFor.
        WBCRetroService2.saveHandshakeData(backend.app, response)

        assertEquals(response.data.accessToken, AuthDataUtils.data!!.accessToken)
        // The preference may be written after the call returns, so wait until PREF_HANDSHAKE is
        // non-empty before reading handshakeData.
        waitFor { PreferenceUtils.getString(backend.app, "PREF_HANDSHAKE").isNotEmpty() }
        assertEquals(response.data.refreshToken, service.handshakeData!!.refreshToken)

        // The package name and ROM build are sent as headers. The empty second argument leaves
        // device-control-version out, as the last assertion checks.
        deliver<NewResponse<Data>> { service.handShake("com.android.devicecontrol", "", "weupdate-20250101-user", Schedulers.single(), it) }
        // The package header found here comes from this second handshake, which the first one did
        // not send.
        val headers = backend.box.headers["GET handshake"]!!
        assertEquals("com.android.devicecontrol", headers.getFirst("device-control-package-name"))
        assertEquals("weupdate-20250101-user", headers.getFirst("device-rom-version"))
        assertNull(headers.getFirst("device-control-version"))
    }

    @Test
    fun asyncCallsReachTheBoxAndStoreWhatTheyGet() {
        assertEquals("rom-20250301", deliver<NewResponse<com.brimevia.services.newapiretrofit.models.RomResponse>> {
            service.checkRomUpdates(Schedulers.single(), it)
        }.first.data.roms!!.single().id)
        deliver<NewResponse<com.brimevia.services.newapiretrofit.models.BootstrapData>> { service.getUIConfigs(Schedulers.single(), it) }
        assertEquals("box-uuid-1", DeviceDao.getInstance().getDevice()!!.uuid)
        deliver<NewResponse<com.brimevia.services.model.ConfigData>> { service.getCompleteConfigs(Schedulers.single(), it) }
        assertNotNull(ConfigDataDao.instance.getConfigData()!!.configs!!.speedtest)
        deliver<okhttp3.ResponseBody> { service.updateDeviceControlData(Schedulers.single(), DeviceControlData(), it) }
        deliver<NewResponse<ErrorFailure>> { service.sendPushFailure(Schedulers.single(), ErrorFailure(), it) }
        deliver<okhttp3.ResponseBody> { service.unregisterRom(Schedulers.single(), it) }
        val log = File.createTempFile("box", ".txt").apply { writeText("log") }
        deliver<okhttp3.ResponseBody> { service.uploadFile(Schedulers.single(), log, it) }
        // A file whose content type can't be told goes out without one.
        val untyped = File.createTempFile("crash", "").apply { writeText("log") }
        deliver<okhttp3.ResponseBody> { service.uploadFile(Schedulers.single(), untyped, it) }
        deliver<okhttp3.ResponseBody> { service.uploadScreenshot(Schedulers.single(), untyped, it) }

        for (request in listOf("GET update/ota", "GET bootstrap", "GET device", "GET configs", "GET help/sync",
                "PUT devicecontrol/set", "PUT devicerom/set", "POST failure/push", "DELETE ota/unregister", "POST upload/log")) {
            assertTrue("$request in ${backend.box.requests}", request in backend.box.requests)
        }
        // The push failure is posted to failure/push only; nothing is posted to failure/install.
        assertFalse("POST failure/install" in backend.box.requests)
    }

    @Test
    fun blockingCallsAnswerAndTheServerIsReachableWhileUp() {
        assertEquals(200, service.checkAppsToInstallSync().code())
        // body()!! fails the test if the blocking call came back without a body.
        service.updatePushyDataSync(PushyData()).body()!!
        assertNotNull(backend.box.stored("push/set"))
        assertTrue(service.isServerReachable(backend.app))

        // Once the box server stops, the reachability probe must report false.
        backend.box.stop()
        assertFalse(service.isServerReachable(backend.app))
    }

    @Test
    fun clientInterceptorHandshakesThenUsesTheTokenThenRefreshesIt() {
        // The client's only interceptor is AuthDataUtils.getClientInterceptor, so any handshake or
        // refresh in the log comes from it.
        val client = OkHttpClient.Builder().addInterceptor { AuthDataUtils.getClientInterceptor(backend.app, it) }.build()
        // use closes the response after its code is read.
        fun lock() = client.newCall(Request.Builder().url(backend.box.url("lock")).build()).execute().use { it.code }

        assertEquals(200, lock())
        // With no saved auth data, the first request is preceded by a handshake.
        assertTrue("GET handshake" in backend.box.requests)
        val requests = backend.box.requests.size
        assertEquals(200, lock())
        // The second call reuses the stored token, so the only new request is the lock call
        // itself.
        assertEquals(listOf("GET lock"), backend.box.requests.drop(requests))

        // The token's lifetime ran out since the last handshake: the refresh token gets a new one.
        PreferenceUtils.saveLong(backend.app, "PREF_AUTH_DATA_UPDATE_TIMESTAMP", System.currentTimeMillis() / 1000 - 7200)
        // The timestamp is in seconds, and 7200 s back is past the 3600 s compared here. waitFor
        // confirms the write landed before the next call.
        waitFor { PreferenceUtils.getLong(backend.app, "PREF_AUTH_DATA_UPDATE_TIMESTAMP") < System.currentTimeMillis() / 1000 - 3600 }
        assertEquals(200, lock())
        // drop(requests) covers both lock calls made after the count was taken, and the refresh
        // must be among them.
        assertTrue("GET refresh" in backend.box.requests.drop(requests))
    }
}
