package com.android.update

import android.content.Context
import android.os.Build
import android.os.HandlerThread
import com.android.update.utils.ErrorMessageEvent
import com.android.update.utils.StatusMessageEvent
import com.brimevia.services.newapiretrofit.models.Rom
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.greenrobot.eventbus.Subscribe
import com.android.update.device.DeviceHost
import com.android.update.services.OTAUpdateService3
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A device for one test: the properties getprop answers (a non-A/B device unless told otherwise),
 * and OTAUpdateService3's static state back as at a boot, since the JVM outlives each test.
 */
fun newDevice(vararg properties: String): DeviceHost {
    DeviceHost.setProperties(*properties)
    val service = OTAUpdateService3::class.java
    ReflectionHelpers.getStaticField<HandlerThread?>(service, "mHandlerThread")?.quitSafely()
    for (field in listOf("mHandlerThread", "mHandler", "destinationFile", "filename")) {
        ReflectionHelpers.setStaticField(service, field, null)
    }
    for (field in listOf("isRunning", "isBound", "isAbRunning", "isUpdateManagerBound")) {
        ReflectionHelpers.setStaticField(service, field, false)
    }
    ReflectionHelpers.setStaticField(service, "mStatus", OTAUpdateService3.STATUS_NOT_INITIALIZED)
    return DeviceHost()
}

/** Starts Update again, as Android does after a boot of an A/B device. */
fun startAbUpdate(): Update {
    DeviceHost.setProperties("ro.build.ab_update=true")
    return Update().apply {
        ReflectionHelpers.callInstanceMethod<Any>(
            this, "attach", ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication().baseContext)
        )
        onCreate()
    }
}

/** The ROM offer of device control, for a package at path. */
fun romJson(path: String, build: String = "weupdate-20250301-user", force: Boolean = false, wipe: Boolean = false): String =
    Rom(status = 1, buildNumber2 = build, path = path, isForceUpdate = force, isWipeData = wipe).apply { id = "rom-$build" }.toString()

/** A non-A/B OTA package with these metadata lines. */
fun otaZip(file: File, vararg metadata: String): File = zip(file, mapOf(METADATA to metadata.joinToString("\n").toByteArray()))

/**
 * An A/B OTA package that fits this device: metadata, payload.bin (stored, as the engine reads it
 * in place) and payload_properties.txt; fileHash replaces the payload's true hash.
 */
fun abOtaZip(file: File, fileHash: String? = null): File {
    val payload = "CrAU".toByteArray() + ByteArray(8192) { it.toByte() }
    val hash = fileHash ?: Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload))
    return zip(
        file, mapOf(
            METADATA to "ota-type=AB\npost-build=generic/${Build.DEVICE}:15/${Build.TYPE}/${Build.TAGS}\n".toByteArray(),
            "payload.bin" to payload,
            "payload_properties.txt" to "FILE_HASH=$hash\nFILE_SIZE=${payload.size}\nMETADATA_HASH=x\nMETADATA_SIZE=4\n".toByteArray()
        )
    )
}

private const val METADATA = "META-INF/com/android/metadata"

private fun zip(file: File, entries: Map<String, ByteArray>): File {
    file.parentFile.mkdirs()
    ZipOutputStream(file.outputStream()).use { out ->
        for ((name, bytes) in entries) {
            val entry = ZipEntry(name)
            if (name == "payload.bin") {
                entry.method = ZipEntry.STORED
                entry.size = bytes.size.toLong()
                entry.crc = CRC32().apply { update(bytes) }.value
            }
            out.putNextEntry(entry)
            out.write(bytes)
            out.closeEntry()
        }
    }
    return file
}

/** What OTAUpdateService3 posts, as its screen receives it. */
class OtaEvents {
    val statuses = CopyOnWriteArrayList<StatusMessageEvent>()
    val errors = CopyOnWriteArrayList<ErrorMessageEvent>()

    @Subscribe
    fun onStatus(event: StatusMessageEvent) {
        statuses += event
    }

    @Subscribe
    fun onError(event: ErrorMessageEvent) {
        errors += event
    }
}
