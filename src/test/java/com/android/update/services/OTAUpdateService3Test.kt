/*
 * Robolectric tests that drive OTAUpdateService3 from a poll trigger to its end. A check asks the
 * test device's deviceControl for an offer. The offer is validated, then downloaded from a
 * BoxBackend that serves files out of a temporary directory. The run then stops, announces the
 * update, installs through a recovery command, or applies the package through the A/B engine. Each
 * test reads the results from several places: OtaEvents registered on the default EventBus, the
 * service's static status, shared preferences, files on disk, and Robolectric shadows for
 * notifications, reboots and started components. tearDown undoes the shared state so the next test
 * starts clean.
 */
package com.android.update.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.HandlerThread
import android.os.PowerManager
import com.android.update.OtaEvents
import com.android.update.R
import com.android.update.Update
import com.android.update.abOtaZip
import com.brimevia.services.backend.BoxBackend
import com.android.update.device.DeviceHost
import com.android.update.newDevice
import com.android.update.newui.DialogActivity
import com.android.update.newui.UpdateActivity2
import com.android.update.otaZip
import com.android.update.receivers.TriggerPollUpdateReceiver
import com.android.update.romJson
import com.android.update.startAbUpdate
import com.android.update.utils.SharedPreferences
import com.android.update.utils.Utils
import com.brimevia.services.newapiretrofit.models.Rom
import com.brimevia.wbcotalibrary.aidl.IWBCOTAUpdateService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OTAUpdateService3Test {

    /**
     * A var because the two A/B tests replace it with a device built with
     * "ro.build.ab_update=true" before anything is triggered.
     */
    private var device = newDevice()
    /**
     * JUnit builds a new instance for each test, so each test registers a fresh OtaEvents whose
     * statuses and errors lists start empty.
     */
    private val events = OtaEvents().also { EventBus.getDefault().register(it) }
    /**
     * Packages written under this directory by offer and otaZip are reachable through box.url with
     * the same relative path.
     */
    private val served = Files.createTempDirectory("box").toFile()
    /**
     * Tests take every package URL from box.url, so no test depends on the port given here.
     */
    private val box = BoxBackend(served, 0)

    @After
    fun tearDown() {
        // The default EventBus lives for the whole process, so an instance left registered would
        // keep collecting events during later tests.
        EventBus.getDefault().unregister(events)
        box.stop()
        DeviceHost.setProperties()
    }

    /**
     * Sends the "check" command as a real broadcast through the device. Tests assert right after
     * it with no settle call, so the check is expected to be finished when this returns.
     */
    private fun trigger() =
        device.broadcast(Intent(device.app, TriggerPollUpdateReceiver::class.java).putExtra("COMMAND_PAYLOAD", "check"))

    /** Serves a non-A/B package with these metadata lines and offers it. */
    private fun offer(name: String, vararg metadata: String, force: Boolean = false, wipe: Boolean = false) {
        // The package is written first, so the URL placed in romJson already resolves when the
        // check downloads it.
        otaZip(File(served, "ota/$name"), *metadata)
        device.deviceControl.romJson = romJson(box.url("ota/$name"), force = force, wipe = wipe)
    }

    /**
     * The download location is the directory named by the zip_install_path string resource, so a
     * test can check for a package by file name alone.
     */
    private fun downloaded(name: String) = File(device.app.getString(R.string.zip_install_path), name)

    /**
     * An empty list means the service asked for no reboot.
     */
    private fun rebootReasons() = shadowOf(device.app.getSystemService(PowerManager::class.java)).rebootReasons

    @Test
    fun triggerStartsACheckWithTheLocalBuildsPreferenceOfThatMoment() {
        // The preference is saved before onReceive, so the started service intent must carry the
        // value it had at that moment.
        Utils.saveBooleanPreference(device.app, Utils.PREF_ALLOW_LOCAL, true)

        // Calling onReceive directly only queues the service start, which lets the test read the
        // intent before settle runs the check.
        TriggerPollUpdateReceiver().onReceive(device.app, Intent().putExtra("COMMAND_PAYLOAD", "check"))

        val started = shadowOf(device.app).peekNextStartedService()
        assertEquals(OTAUpdateService3.COMMAND_CHECK_FOR_UPDATES_FROM_SOCKET, started.getIntExtra(OTAUpdateService3.EXTRA_COMMAND, -1))
        assertTrue(started.getBooleanExtra(OTAUpdateService3.EXTRA_IS_LOCAL_ALLOWED, false))
        device.settle()
        // Device control has no offer: the check ends where it began.
        assertEquals(1, device.deviceControl.checks)
        assertEquals(OTAUpdateService3.STATUS_NOT_INITIALIZED, events.statuses.last().otaServiceStatus)
    }

    @Test
    fun triggerWithoutCommandOnlySavesThePeriodicFlag() {
        TriggerPollUpdateReceiver().onReceive(device.app, Intent())
        // An empty intent leaves the periodic flag false.
        assertFalse(Utils.getBooleanPreference(device.app, Utils.PREF_CHECK_CONFIGS_PERIODICALLY, false))

        // Only the EXTRA_SCHEDULE_PERIODIC_VERIFICATION extra sets the flag. Neither intent
        // carries COMMAND_PAYLOAD, so no service is started at all.
        TriggerPollUpdateReceiver().onReceive(
            device.app, Intent().putExtra(TriggerPollUpdateReceiver.EXTRA_SCHEDULE_PERIODIC_VERIFICATION, true)
        )
        assertTrue(Utils.getBooleanPreference(device.app, Utils.PREF_CHECK_CONFIGS_PERIODICALLY, false))
        assertNull(shadowOf(device.app).peekNextStartedService())
    }

    @Test
    fun offersThatAreNotValidEndTheCheckWithTheirError() {
        val url = box.url("ota/weupdate-20250301-user.zip")
        // Each Rom is paired with the start of its expected error message. A bare "update.zip" and
        // a .tar URL both fail the path check. The others fail on the build number. The device
        // runs weupdate-20250101-user, so 20250101 gives "the same" and 20241201 gives "equal or
        // more recent". A build name with no date part gives the null-date error.
        val cases = listOf(
            Rom(status = 1, buildNumber2 = "weupdate-20250301-user", path = "update.zip") to "Package path",
            Rom(status = 1, buildNumber2 = "weupdate-20250301-user", path = box.url("ota/update.tar")) to "Package path",
            Rom(status = 1, path = url) to "Build number cannot be null.",
            Rom(status = 1, buildNumber2 = "weupdate-20250101-user", path = url) to "Current build and update are the same.",
            Rom(status = 1, buildNumber2 = "weupdate-20241201-user", path = url) to "Current build is equal or more recent",
            Rom(status = 1, buildNumber2 = "weupdate-nodate-user", path = url) to "Build date cannot be null",
        )
        for ((rom, message) in cases) {
            device.deviceControl.romJson = rom.toString()
            trigger()
            val error = events.errors.last()
            assertTrue(error.errorMessage, error.errorMessage.startsWith(message))
            // Both path cases map to error_invalid_package, and every build-number case maps to
            // error_build.
            val expected = if (message == "Package path") R.string.error_invalid_package else R.string.error_build
            assertEquals(expected, error.errorCode)
            // After each refused offer the static status is back at STATUS_NOT_INITIALIZED, so the
            // next case starts from the same state.
            assertEquals(OTAUpdateService3.STATUS_NOT_INITIALIZED, OTAUpdateService3.getStatus())
        }
        // Exactly one error per case, so no check reported twice.
        assertEquals(cases.size, events.errors.size)

        // A status other than 1 is no error: there is no update.
        device.deviceControl.romJson = Rom(status = 0).toString()
        trigger()
        assertEquals(cases.size, events.errors.size)
        // The last status carries no rom when the offer's status is 0.
        assertNull(events.statuses.last().rom)
    }

    @Test
    fun deviceControlErrorEndsTheCheck() {
        // With an error set on deviceControl, the check ends before any offer is read, and the
        // message and code reach OtaEvents unchanged.
        device.deviceControl.errorMessage = "backend unreachable"
        device.deviceControl.errorCode = 503

        trigger()

        assertEquals("backend unreachable", events.errors.single().errorMessage)
        assertEquals(503, events.errors.single().errorCode)
    }

    @Test
    fun cascadeLinksAreFollowedUntilOneWasAlreadyVerified() {
        // Both offers list this build in deniedBuilds. A's cascadeLink points to B and B's points
        // back to A, which makes a loop.
        val current = "weupdate-20250101-user"
        val url = box.url("ota/weupdate-20250301-user.zip")
        device.deviceControl.romJson = Rom(status = 1, buildNumber2 = "weupdate-20250201-user", path = url,
            cascadeLink = "B", deniedBuilds = listOf(current)).apply { id = "A" }.toString()
        device.deviceControl.cascadeRoms["B"] = Rom(status = 1, buildNumber2 = "weupdate-20250301-user", path = url,
            cascadeLink = "A", deniedBuilds = listOf(current)).apply { id = "B" }.toString()

        trigger()

        // A is the first offer, so only B needs a cascade request. The link from B back to A is
        // not requested again.
        assertEquals(listOf("B"), device.deviceControl.cascadeRequests)
        // B links back to A, which was verified: the chain stops and its list is cleared.
        assertEquals(emptyList<String>(), SharedPreferences.getCascadeList(device.app))
        assertFalse(downloaded("weupdate-20250301-user.zip").exists())
        assertEquals(OTAUpdateService3.STATUS_NOT_INITIALIZED, OTAUpdateService3.getStatus())

        // Cascade allowed, but no link to follow: the offer itself is downloaded.
        otaZip(File(served, "ota/weupdate-20250301-user.zip"), "post-timestamp=1")
        // The file is now served and offer C has no cascadeLink, so the same URL that was not
        // fetched before now downloads and ends at STATUS_UPDATE_FOUND.
        device.deviceControl.romJson = Rom(status = 1, buildNumber2 = "weupdate-20250301-user", path = url,
            deniedBuilds = listOf(current)).apply { id = "C" }.toString()
        trigger()
        assertEquals(OTAUpdateService3.STATUS_UPDATE_FOUND, OTAUpdateService3.getStatus())
    }

    @Test
    fun downloadsTheOfferWithProgressAndAnnouncesIt() {
        offer("weupdate-20250301-user.zip", "post-timestamp=1")

        trigger()

        assertTrue(downloaded("weupdate-20250301-user.zip").exists())
        // At least one progress event is sent while downloading.
        val progress = events.statuses.filter { it.otaServiceStatus == OTAUpdateService3.STATUS_DOWNLOADING }
        assertTrue(progress.isNotEmpty())
        // The first completed event reports progress 100.
        assertEquals(100, events.statuses.first { it.otaServiceStatus == OTAUpdateService3.STATUS_DOWNLOAD_COMPLETED }.progressStatus)
        assertEquals(OTAUpdateService3.STATUS_UPDATE_FOUND, OTAUpdateService3.getStatus())
        assertEquals("weupdate-20250301-user", events.statuses.last().rom.buildNumber)
        // Exactly one notification is posted. It has the not_title title, and its content intent
        // opens UpdateActivity2.
        val notification = shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(device.app.getString(R.string.not_title), notification.extras.getCharSequence("android.title"))
        assertEquals(UpdateActivity2::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Android refuses a PendingIntent that is both immutable and mutable.
        val mutability = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_MUTABLE
        // The mask keeps only the two mutability bits, so other flags don't matter. For example,
        // FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT, masked, gives FLAG_IMMUTABLE, which passes.
        assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(notification.contentIntent).flags and mutability)
        // Without force, the update is only announced and no reboot is requested.
        assertTrue(rebootReasons().isEmpty())
        // The stopped service leaves no handler thread behind that would serve its next instance.
        assertNull(ReflectionHelpers.getStaticField<HandlerThread?>(OTAUpdateService3::class.java, "mHandlerThread"))
    }

    @Test
    fun failedDownloadsAreReportedToDeviceControl() {
        // The socket binds a free port and closes it at once, so nothing listens there and the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // This server answers every path with status 200 and a Content-Length of 1L shl 50
        // (1,125,899,906,842,624 bytes), then closes without a body. The free-space check refuses
        // it before any data is read.
        val tooBig = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 1L shl 50); it.close() }
            start()
        }
        try {
            // Each URL is paired with the expected errorCode. The box answers the missing file
            // with 404. A refused connection and a too-large package both report 0.
            val cases = listOf(
                box.url("ota/missing.zip") to 404,
                "http://127.0.0.1:$closedPort/ota/update.zip" to 0,
                "http://127.0.0.1:${tooBig.address.port}/ota/big.zip" to 0,
            )
            for ((index, case) in cases.withIndex()) {
                device.deviceControl.romJson = romJson(case.first)
                trigger()
                // Each failed download sends exactly one error to deviceControl, so the count
                // rises by one per case.
                assertEquals(index + 1, device.deviceControl.submittedErrors.size)
                assertEquals(case.second, events.errors.last().errorCode)
                assertEquals(OTAUpdateService3.STATUS_NOT_INITIALIZED, OTAUpdateService3.getStatus())
            }
            // Only the last case, the too-large package, is told apart by its message.
            assertTrue(events.errors.last().errorMessage.startsWith("Not enough free space"))
        } finally {
            // Stopping the server in finally frees its port and threads even when an assertion
            // fails.
            tooBig.stop(0)
        }
    }

    @Test
    fun forceUpdateInstallsThroughRecovery() {
        // force makes the service install without asking, and wipe adds --wipe_data to the
        // recovery command.
        offer("weupdate-20250301-user.zip", "post-timestamp=1", force = true, wipe = true)

        trigger()

        val zip = downloaded("weupdate-20250301-user.zip").absolutePath
        val command = File(device.app.getString(R.string.recovery_path)).readText()
        // The command is a series of lines in a fixed order: the package path, then --wipe_data
        // from wipe = true, then a --locale line.
        assertTrue(command, command.startsWith("--update_package=$zip\n--wipe_data\n--locale="))
        // The rom is registered as its build number and its URL, joined by one space.
        assertEquals(listOf("weupdate-20250301-user ${box.url("ota/weupdate-20250301-user.zip")}"), device.deviceControl.registeredRoms)
        // Exactly one reboot is requested, with reason "recovery".
        assertEquals(listOf("recovery"), rebootReasons())
        assertTrue(SharedPreferences.isRebootReasonUpdate(device.app))
        // Build.TIME in milliseconds is divided by 1000 and the remainder dropped, so for example
        // 12_345 would be stored as 12.
        assertEquals(Build.TIME / 1000, SharedPreferences.getVersionBeforeReboot(device.app))
    }

    @Test
    fun alreadyDownloadedPackageIsNotDownloadedAgain() {
        // Not served: a new download would fail.
        device.deviceControl.romJson = romJson(box.url("ota/weupdate-20250301-user.zip"))
        // A package already on disk plus the download-completed flag make the service skip the
        // download. The file's content is never checked at this stage, so the text "zip" is
        // enough.
        downloaded("weupdate-20250301-user.zip").writeText("zip")
        SharedPreferences.setDownloadCompleted(device.app, true)

        trigger()

        assertTrue(events.errors.isEmpty())
        assertEquals(OTAUpdateService3.STATUS_UPDATE_FOUND, OTAUpdateService3.getStatus())
    }

    @Test
    fun packagesForAnotherDeviceOrBuildAreRefused() {
        // Each metadata line makes one package check fail: the device, the incremental build, the
        // build, and a post-timestamp larger than Build.TIME. The codes are ota_err1 to ota_err4,
        // in that order.
        val cases = listOf(
            "pre-device=another" to R.string.ota_err1,
            "pre-build-incremental=another" to R.string.ota_err2,
            "pre-build=another" to R.string.ota_err3,
            "post-timestamp=${Build.TIME + 1}" to R.string.ota_err4,
        )
        for ((index, case) in cases.withIndex()) {
            // A new file name for each case means every check downloads a new package instead of
            // finding the earlier one.
            offer("weupdate-20250301-user-$index.zip", case.first, force = true)
            trigger()
            assertEquals(case.second, events.errors.last().errorCode)
        }
        // None of the refused packages led to a reboot or a registered rom.
        assertTrue(rebootReasons().isEmpty())
        assertTrue(device.deviceControl.registeredRoms.isEmpty())
    }

    @Test
    fun abUpdateIsAppliedByTheEngineAndAsksForAReboot() {
        // The new device reports A/B support. startAbUpdate supplies the update manager whose
        // state the test reads.
        device = newDevice("ro.build.ab_update=true")
        val manager = startAbUpdate().updateManager!!
        abOtaZip(File(served, "ota/ab.zip"))
        device.deviceControl.romJson = romJson(box.url("ota/ab.zip"), force = true)

        trigger()

        assertEquals(5, manager.updaterState)
        // The package is placed at /data/ota_package/update.zip for the engine.
        assertTrue(File("/data/ota_package/update.zip").exists())
        assertTrue(events.statuses.any { it.isAb && it.updateAbStatus == 2 && it.progressStatus > 0 })
        // DialogActivity is started to ask for the reboot.
        assertEquals(DialogActivity::class.java.name, shadowOf(device.app).nextStartedActivity.component!!.className)
        assertTrue(SharedPreferences.isRebootReasonUpdate(device.app))

        // The bound API resets an update only while it waits for the reboot.
        val service = IWBCOTAUpdateService.Stub.asInterface(device.bindable(OTAUpdateService3::class.java))
        // The second call finds the state already at 0 and leaves it there, so repeated resets
        // don't fail.
        service.resetABInstallation()
        assertEquals(0, manager.updaterState)
        service.resetABInstallation()
        assertEquals(0, manager.updaterState)
    }

    @Test
    fun engineErrorResetsTheAbUpdateAndReportsIt() {
        device = newDevice("ro.build.ab_update=true")
        val manager = startAbUpdate().updateManager!!
        // This fileHash makes the engine end the update with an error.
        abOtaZip(File(served, "ota/ab.zip"), fileHash = "bm90IHRoZSBoYXNo")
        device.deviceControl.romJson = romJson(box.url("ota/ab.zip"), force = true)

        // The engine reports on its own schedule, so the test calls onReceive directly and settles
        // until both the error and the reset have happened.
        TriggerPollUpdateReceiver().onReceive(device.app, Intent().putExtra("COMMAND_PAYLOAD", "check"))
        device.settleUntil { events.errors.isNotEmpty() && manager.updaterState == 0 }

        assertEquals(R.string.error_ab, events.errors.single().errorResource)
        assertTrue(device.deviceControl.submittedErrors.single().contains(device.app.getString(R.string.error_ab)))
        // Unlike a failed download, an engine error leaves the status at STATUS_INSTALLING_FAILED
        // instead of STATUS_NOT_INITIALIZED.
        assertEquals(OTAUpdateService3.STATUS_INSTALLING_FAILED, OTAUpdateService3.getStatus())
    }

    @Test
    fun localUpdateMovesThePackageIntoPlaceAndWritesTheRecoveryCommand() {
        // The service is bound through its AIDL interface. No check or offer is involved.
        val service = IWBCOTAUpdateService.Stub.asInterface(device.bindable(OTAUpdateService3::class.java))
        val recovery = File(device.app.getString(R.string.recovery_path))
        // A command that can't be written is reported, with device control not bound and no offer.
        recovery.mkdir()
        service.startlocalUpdate(otaZip(File(served, "local/unwritable.zip"), "post-timestamp=1").absolutePath, false)
        assertEquals(R.string.error_recovery_command2, events.errors.single().errorCode)
        assertEquals(OTAUpdateService3.STATUS_NOT_INITIALIZED, OTAUpdateService3.getStatus())
        // Removing the directory lets the later writes succeed.
        recovery.delete()

        val local = otaZip(File(served, "local/update-local.zip"), "post-timestamp=1")

        // true asks for a wipe, which shows up as --wipe_data in the command.
        service.startlocalUpdate(local.absolutePath, true)
        device.settle()

        // The package is moved, not copied, so the source file is gone.
        assertFalse(local.exists())
        val installed = downloaded("update-local.zip")
        assertTrue(installed.exists())
        assertTrue(File(device.app.getString(R.string.recovery_path)).readText()
            .startsWith("--update_package=${installed.absolutePath}\n--wipe_data\n"))
        // The path saved here is what RebootCheckWork later reads back and deletes after the
        // reboot.
        assertEquals(installed, SharedPreferences.getLastOtaZipPath(device.app))

        // The other forms write the command too: to the recovery path, or under the external cache.
        Utils.createUpdateCommand("/cache/update/u.zip", false)
        assertTrue(recovery.readText().startsWith("--update_package=/cache/update/u.zip\n--locale="))
        val cacheCommand = File(device.app.externalCacheDir, "recovery/command")
        // The context form writes to recovery/command under externalCacheDir. With wipe true it
        // adds both --wipe_data and --wipe_cache, and it returns true when the write succeeds.
        assertTrue(Utils.createUpdateCommand(device.app, "/cache/update/u.zip", true))
        assertTrue(cacheCommand.readText().startsWith("--update_package=/cache/update/u.zip\n--wipe_data\n--wipe_cache\n"))
        cacheCommand.delete()
        // A directory in place of the command file makes this form return false.
        cacheCommand.mkdir()
        assertFalse(Utils.createUpdateCommand(device.app, "/cache/update/u.zip", true))
        cacheCommand.delete()
    }
}
