package com.brimevia.services.backend

import com.brimevia.services.R
import com.brimevia.services.data.repository.IAuthRepository
import com.brimevia.services.data.repository.IBoxRepository
import com.brimevia.services.di.servicesModule
import com.brimevia.services.network.RequestResult
import com.brimevia.services.newapiretrofit.models.Status
import com.google.gson.JsonObject
import java.io.File
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library's example, as an app (on Robolectric) calls it: Koin with the library's module, the
 * box backend stand-in with stubs/box/box-data.json and the NTP stand-in. It asks for the device
 * (the handshake goes first), uploads a status and queries the OTA offers, printing what came back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val port = URI.create(app.getString(R.string.box_services_url)).port
        NtpServer(123).use {
            val box = BoxBackend(File("target/example/box"), File("stubs/box/box-data.json"), port)
            startKoin { modules(servicesModule(app)) }
            try {
                val boxRepository = get<IBoxRepository>(IBoxRepository::class.java)
                val auth = get<IAuthRepository>(IAuthRepository::class.java)
                runBlocking {
                    val device = boxRepository.getDevice()
                    println("Handshake: id ${auth.handshake?.id}, operator ${auth.jwtAccessToken?.operatorId}")
                    println("Device: ${describe(device)}")

                    val status = Status().apply { processes = JsonObject().apply { addProperty("running", 42) } }
                    println("Status upload: ${describe(boxRepository.putStatus(status))}; the box holds ${box.stored("status/set")}")

                    when (val ota = boxRepository.getOTAUpdates()) {
                        is RequestResult.Success -> ota.data.data?.roms?.forEach { println("OTA offer: ${it.buildNumber2} at ${it.path}") }
                        is RequestResult.Error -> println("OTA query failed: ${ota.error}")
                    }
                }
                println("Requests the box got: ${box.requests}")
            } finally {
                stopKoin()
                box.stop()
            }
        }
    }

    private fun describe(result: RequestResult<*>) = when (result) {
        is RequestResult.Success -> "ok ${result.data}"
        is RequestResult.Error -> "failed: ${result.error}"
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Example::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
