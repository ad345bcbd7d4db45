/*
 * Covers the smaller repositories against the Backend: notifications, sync files, the smart-logs
 * post policy, the agnostic push token and the NTP time source. Each test resolves its repository
 * from Koin, then checks either the returned data or what the box stored. The sync test also
 * drives the deprecated callback overload, blocking on a CompletableFuture until one of its
 * callbacks fires.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.Backend
import com.brimevia.services.data.model.sync.File
import com.brimevia.services.network.RequestResult
import com.brimevia.services.newapiretrofit.models.AgnosticData
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class OtherRepositoriesTest {

    private val backend = Backend()

    @After
    fun tearDown() = backend.close()

    @Test
    fun notificationsComeFromTheBox() {
        val notifications = runBlocking { get<INotificationRepository>(INotificationRepository::class.java).notifications() }

        assertEquals("n-1", (notifications as RequestResult.Success).data.data!!.single().id)
    }

    @Test
    fun syncFileAndItsJavaCallbacks() {
        val sync = get<ISyncRepository>(ISyncRepository::class.java)
        val file = runBlocking { sync.file("apps-1") }
        // The path is an absolute URL on the local box server at port 8085.
        assertEquals("http://127.0.0.1:8085/files/apps-1.zip", (file as RequestResult.Success).data.data!!.path)

        // The success and error callbacks complete the same future, so the caller gets whichever
        // fires. get gives up after 20 s instead of hanging if neither fires.
        fun callback(fileId: String): Any {
            val outcome = CompletableFuture<Any>()
            @Suppress("DEPRECATION")
            sync.file(fileId, { outcome.complete(it) }, { outcome.complete(it) })
            return outcome.get(20, TimeUnit.SECONDS)
        }
        assertTrue(callback("apps-1") is File)
        // An unknown id reaches the error callback as the HttpException itself, carrying the
        // server's 404.
        assertEquals(404, (callback("unknown") as HttpException).code())
        // An answer for removed that carries no file reaches the error callback as an exception
        // with this message.
        assertEquals("File is null", (callback("removed") as Exception).message)
    }

    @Test
    fun smartLogsPolicyNeedsTheOperatorOfTheToken() {
        val smartLogs = get<ISmartLogsRepository>(ISmartLogsRepository::class.java)
        // No handshake has been made yet, so there is no operator id. runCatching keeps the thrown
        // exception for the message check.
        val withoutToken = runCatching { runBlocking { smartLogs.refreshPostPolicy() } }
        assertEquals("Operator Id is null", withoutToken.exceptionOrNull()!!.message)

        // Any box call makes the auth layer handshake and save the token that carries the operator
        // id.
        runBlocking { get<IBoxRepository>(IBoxRepository::class.java).getLockStatus() }

        assertEquals(60, runBlocking { smartLogs.refreshPostPolicy() }.get("interval").asInt)
    }

    @Test
    fun agnosticTokenIsSubmitted() {
        val result = runBlocking {
            get<IAgnosticRepository>(IAgnosticRepository::class.java).submitTokenToAgnostic(AgnosticData("02fc00000001", "push-token"))
        }

        assertTrue(result is RequestResult.Success)
        // The body stored for device/importeddevices/set carries the token under pushy_token.
        assertEquals("push-token", backend.box.stored("device/importeddevices/set").asJsonObject.get("pushy_token").asString)
    }

    @Test
    fun timeComesFromTheNtpServer() {
        val time = runBlocking { TimeRepository().currentTime() }

        // Time from the Backend's NTP server must be within 2 s of the host clock.
        assertTrue(Math.abs(time - System.currentTimeMillis()) < 2_000)

        // A time server that does not answer makes the call fail, not hang.
        Backend.stopNtp()
        // Runs on another thread so the 30 s get bounds the wait even if the call never returned.
        val unanswered = CompletableFuture.supplyAsync { runCatching { runBlocking { TimeRepository().currentTime() } } }
        assertTrue(unanswered.get(30, TimeUnit.SECONDS).exceptionOrNull() is SocketTimeoutException)
    }
}
