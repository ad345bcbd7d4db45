/*
 * Exercises BoxRepository against the Backend's box server: what getSync stores locally, how
 * putStatus sends only changes, which endpoint each call reaches, and which failures requestRetry
 * repeats. The data helper casts a RequestResult to Success, so an Error fails the test with a
 * ClassCastException rather than an assertion message. Body checks read backend.box.stored, which
 * returns the body last sent to a path, as the two status/set assertions show.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.Backend
import com.brimevia.services.data.local.ConfigDataDao
import com.brimevia.services.data.local.DeviceDao
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.requestRetry
import com.brimevia.services.newapiretrofit.models.ErrorFailure
import com.brimevia.services.newapiretrofit.models.RomRegister
import com.brimevia.services.newapiretrofit.models.Status
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class BoxRepositoryTest {

    private val backend = Backend()
    /**
     * The cast throws if Koin has a different IBoxRepository implementation bound.
     */
    private val box = get<IBoxRepository>(IBoxRepository::class.java) as BoxRepository

    @After
    fun tearDown() = backend.close()

    private fun <T> RequestResult<T>.data(): T = (this as RequestResult.Success<T>).data

    @Test
    fun getSyncStoresConfigsAndTheDevice() {
        val configData = runBlocking { box.getSync() }.data()

        assertNotNull(configData.configs!!.speedtest)
        // Compares the printed forms, so the stored config must match the returned one field for
        // field, not by identity.
        assertEquals(configData.toString(), ConfigDataDao.instance.getConfigData().toString())
        assertEquals("box-uuid-1", DeviceDao.getInstance().getDevice()!!.uuid)
    }

    @Test
    fun putStatusSendsOnlyWhatChangedSinceTheLastOne() {
        // Builds a status in which only the installed-apps count varies between calls, while
        // processes stays the same.
        fun status(apps: Int) = Status().apply {
            processes = JsonObject().apply { addProperty("running", 42) }
            this.apps = JsonObject().apply { addProperty("installed", apps) }
        }

        runBlocking { box.putStatus(status(10)) }.data()
        // The first status has nothing before it, so both processes and apps are sent.
        assertEquals(JsonParser.parseString("""{"processes":{"running":42},"apps":{"installed":10}}"""), backend.box.stored("status/set"))

        runBlocking { box.putStatus(status(11)) }.data()
        // processes is unchanged since the previous call and is left out; only the changed apps
        // object goes out.
        assertEquals(JsonParser.parseString("""{"apps":{"installed":11}}"""), backend.box.stored("status/set"))
    }

    @Test
    fun callsReachTheirEndpointsAndReturnTheAnswers() {
        runBlocking {
            assertEquals("rom-20250301", box.getOTAUpdates().data().data!!.roms!!.single().id)
            assertEquals("rom-20250201", box.getRomByCascadeId("rom-20250201").data().data!!.roms!!.single().id)
            assertEquals("1.2", box.getApiVersion().data().version)
            assertTrue(box.getHelpAidlInfo().data().helpSync != null)
            assertEquals(true, box.selfProvision(com.brimevia.services.newapiretrofit.Provision()).data().get("provisioned").asBoolean)
            box.registerRom(RomRegister()).data()
            box.unregisterRom().data()
            box.sendOtaFailure(ErrorFailure()).data()
            box.sendPushFailure(ErrorFailure()).data()
            val log = File.createTempFile("box", ".log").apply { writeText("log lines") }
            // The size the server reports is larger than the 9-byte file, so the count covers more
            // than the raw file content.
            assertTrue(box.uploadLog(log).data().get("size").asLong > log.length())
            box.uploadScreenshot(File.createTempFile("screen", ".png").apply { writeBytes(byteArrayOf(1, 2)) }).data()
            assertTrue(box.fetchBootstrapWithDevice().data != null)
        }
        val requests = backend.box.requests
        // Only membership is checked, not order or count. Each entry is the HTTP method followed
        // by the path.
        for (request in listOf("GET update/ota", "GET rom", "GET api/check/version", "GET help/pairing", "GET help/sync",
                "POST provision/self", "POST ota/register", "DELETE ota/unregister", "POST failure/ota", "POST failure/push",
                "POST upload/log", "POST upload/screenshot", "GET bootstrap")) {
            // The message includes the whole log, so a failure shows what was actually sent.
            assertTrue("$request in $requests", request in requests)
        }
    }

    @Test
    fun retriesServerAndIoErrorsButNot404Or401() = runBlocking {
        fun httpError(code: Int) = HttpException(Response.error<Any>(code, "{}".toResponseBody()))
        for ((error, attempts) in listOf(httpError(503) to 3, IOException("reset") to 3, httpError(404) to 1, httpError(401) to 1)) {
            var calls = 0
            val result = requestRetry(retryDelay = 0) {
                calls++
                throw error
            }
            // After the last attempt, the thrown exception itself comes back wrapped in
            // RequestResult.Error.
            assertEquals(error, (result as RequestResult.Error).error)
            assertEquals("$error", attempts, calls)
        }
    }
}
