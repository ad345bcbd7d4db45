/*
 * Robolectric tests of the update screens. A poll broadcast against a local BoxBackend posts one
 * notification whose intent opens UpdateActivity2, and its button reboots into recovery. The same
 * screen follows events from the default EventBus, and DialogActivity reboots on confirm.
 */
package com.android.update.newui

import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.android.update.R
import com.brimevia.services.backend.BoxBackend
import com.android.update.newDevice
import com.android.update.otaZip
import com.android.update.receivers.TriggerPollUpdateReceiver
import com.android.update.romJson
import com.android.update.services.OTAUpdateService3
import com.android.update.utils.ErrorMessageEvent
import com.android.update.utils.StatusMessageEvent
import java.io.File
import java.nio.file.Files
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * A new ScreensTest per test means each test starts from a fresh newDevice().
     */
    private val device = newDevice()

    /**
     * The PowerManager shadow keeps the reason of each reboot call in order: empty means no
     * reboot, and [null] means one reboot without a reason.
     */
    private fun rebootReasons() = shadowOf(device.app.getSystemService(PowerManager::class.java)).rebootReasons

    @Test
    fun notificationOpensTheScreenWhichInstallsTheFoundUpdate() {
        val served = Files.createTempDirectory("box").toFile()
        val box = BoxBackend(served, 0)
        // Written under the served directory at the same relative path that box.url receives next,
        // naming the build that romJson defaults to.
        otaZip(File(served, "ota/weupdate-20250301-user.zip"), "post-timestamp=1")
        device.deviceControl.romJson = romJson(box.url("ota/weupdate-20250301-user.zip"))
        device.broadcast(Intent(device.app, TriggerPollUpdateReceiver::class.java).putExtra("COMMAND_PAYLOAD", "check"))
        // From here on no server answers, so the test passes only if nothing after the broadcast
        // fetches from the box.
        box.stop()
        // single() fails on zero or several notifications, so the check must post exactly one.
        val notification = shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        device.bindable(OTAUpdateService3::class.java)
        // savedIntent is the Intent the PendingIntent would launch, so the screen starts as a tap
        // would start it.
        val screen = Robolectric.buildActivity(UpdateActivity2::class.java, shadowOf(notification.contentIntent).savedIntent)
            .setup().get()
        device.settle()

        val subtitle = screen.findViewById<TextView>(R.id.subtitle)!!.text.toString()
        // The subtitle is the update_ready text, a newline, then the offered build name.
        assertEquals(screen.getString(R.string.update_ready) + "\nweupdate-20250301-user", subtitle)
        val button = screen.findViewById<Button>(R.id.bt)!!
        assertEquals(screen.getString(R.string.update_now), button.text.toString())

        button.performClick()
        device.settle()

        assertEquals(listOf("recovery"), rebootReasons())
        assertEquals(1, device.deviceControl.registeredRoms.size)
    }

    @Test
    fun screenShowsProgressAndErrorsAsTheyArriveAndChecksWithoutAnUpdate() {
        device.bindable(OTAUpdateService3::class.java)
        val screen = Robolectric.buildActivity(UpdateActivity2::class.java).setup().get()
        device.settle()
        val progress = screen.findViewById<ProgressBar>(R.id.progress_bar)!!
        val percentage = screen.findViewById<TextView>(R.id.tx_perc)!!
        val subtitle = screen.findViewById<TextView>(R.id.subtitle)!!
        assertEquals(View.GONE, progress.visibility)

        // Asserted right after post with no settle, so the screen must handle each event before
        // post returns.
        EventBus.getDefault().post(StatusMessageEvent(OTAUpdateService3.STATUS_DOWNLOADING, 42))
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(42, progress.progress)
        assertEquals("42%", percentage.text.toString())
        assertEquals(screen.getString(R.string.downloading), subtitle.text.toString())

        EventBus.getDefault().post(ErrorMessageEvent(OTAUpdateService3.STATUS_NOT_INITIALIZED, R.string.error_no_free_space))
        assertEquals(View.GONE, progress.visibility)
        assertEquals(screen.getString(R.string.error_no_free_space), subtitle.text.toString())

        // No romJson is set in this test, and the click makes one check that ends in
        // error_no_new_rom.
        screen.findViewById<Button>(R.id.bt)!!.performClick()
        device.settle()
        assertEquals(1, device.deviceControl.checks)
        assertEquals(screen.getString(R.string.error_no_new_rom), subtitle.text.toString())
    }

    @Test
    fun rebootDialogRebootsOnConfirmAndClosesOnCancel() {
        val intent = Intent(device.app, DialogActivity::class.java).putExtra(DialogActivity.EXTRA_ITEM, true)
        val dialog = Robolectric.buildActivity(DialogActivity::class.java, intent).setup().get()
        assertEquals(device.app.getString(R.string.update_done_message), dialog.findViewById<TextView>(R.id.title)!!.text.toString())

        dialog.findViewById<Button>(R.id.btCancel)!!.performClick()
        assertTrue(dialog.isFinishing)
        assertTrue(rebootReasons().isEmpty())

        // A second activity is built because the first one is already finishing.
        val confirmed = Robolectric.buildActivity(DialogActivity::class.java, intent).setup().get()
        confirmed.findViewById<Button>(R.id.btConfirm)!!.performClick()
        // Confirm requests one reboot with a null reason, unlike the recovery reboot of the
        // install test.
        assertEquals(listOf<String?>(null), rebootReasons())
    }
}
