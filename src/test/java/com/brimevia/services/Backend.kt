package com.brimevia.services

import com.brimevia.services.backend.BoxBackend
import com.brimevia.services.backend.NtpServer
import com.brimevia.services.di.servicesModule
import java.io.Closeable
import java.io.File
import java.net.URI
import java.nio.file.Files
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

/**
 * The library on its host for one test: the NTP stand-in (one for the whole run, until a test
 * stops it), the box backend stand-in on the library's url with the data file, and Koin with the
 * library's module.
 */
class Backend(dataFile: File = File("stubs/box/box-data.json")) : Closeable {
    val app = RuntimeEnvironment.getApplication()
    val box = BoxBackend(
        Files.createTempDirectory("box").toFile(), dataFile, URI.create(app.getString(R.string.box_services_url)).port
    )

    init {
        if (ntp == null) ntp = NtpServer(123)
        startKoin { modules(servicesModule(app)) }
    }

    override fun close() {
        stopKoin()
        box.stop()
    }

    companion object {
        private var ntp: NtpServer? = null

        /** Takes the NTP stand-in away; the next Backend starts it again. */
        fun stopNtp() {
            ntp?.close()
            ntp = null
        }
    }
}
