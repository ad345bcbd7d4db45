/*
 * Shows the update state on one screen and passes the user's tap to the update service through a
 * bound AIDL interface. onCreate draws the status read at construction and binds
 * OTAUpdateService3. While the screen is started, EventBus delivers status and error events on the
 * main thread. Each event overwrites the status field, and onButtonClick later reads that field to
 * choose between installing and checking. The service is unbound in onDestroy and the EventBus
 * registration is removed in onStop.
 */
package com.android.update.newui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.android.update.R
import com.android.update.services.OTAUpdateService3
import com.android.update.utils.ErrorMessageEvent
import com.android.update.utils.SharedPreferences
import com.android.update.utils.StatusMessageEvent
import com.brimevia.wbcotalibrary.aidl.IWBCOTAUpdateService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The app's screen: shows the update that was found and the status, progress and errors that
 * OTAUpdateService3 posts. Its button installs a found update, else checks for one.
 */
class UpdateActivity2 : Activity() {

    private lateinit var subtitle: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var percentage: TextView
    private lateinit var button: Button

    private var updateService: IWBCOTAUpdateService? = null
    /**
     * Read from the service's static status when the activity is constructed, then replaced by
     * every status or error event.
     */
    private var status = OTAUpdateService3.getStatus()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Wraps the binder in the AIDL interface; until this runs, taps on the button are
            // ignored.
            updateService = IWBCOTAUpdateService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            updateService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        subtitle = findViewById(R.id.subtitle)!!
        progressBar = findViewById(R.id.progress_bar)!!
        percentage = findViewById(R.id.tx_perc)!!
        button = findViewById(R.id.bt)!!
        button.setOnClickListener { onButtonClick() }

        showStatus(status, 0)
        // BIND_AUTO_CREATE creates the service if needed. Binding completes asynchronously, so
        // updateService stays null until onServiceConnected.
        bindService(Intent(this, OTAUpdateService3::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStart() {
        super.onStart()
        // Events are delivered only between onStart and onStop. A status posted while the screen
        // is stopped is not received, so the view keeps the last status it saw.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }

    private fun onButtonClick() {
        // A tap before the binding completes does nothing.
        val service = updateService ?: return
        val rom = SharedPreferences.getRom(this)
        try {
            // Both conditions are needed: if the status is UPDATE_FOUND but no ROM with a path is
            // saved, the tap starts a new check instead of an install.
            if (status == OTAUpdateService3.STATUS_UPDATE_FOUND && rom?.path != null) {
                Log.i(TAG, "Installing ${rom.buildNumber}")
                service.startInstallation(rom.isWipeData, rom.path)
            } else {
                Log.i(TAG, "Checking for updates")
                service.checkOTAUpdate()
            }
        } catch (e: RemoteException) {
            // The remote call failed; the failure is only logged, and the status and view stay as
            // they were.
            Log.e(TAG, "Update service failed", e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStatusMessage(event: StatusMessageEvent) {
        status = event.otaServiceStatus
        showStatus(status, event.progressStatus)
        // A check that ends without an update reports the initial status again.
        if (status == OTAUpdateService3.STATUS_NOT_INITIALIZED) subtitle.setText(R.string.error_no_new_rom)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onErrorMessage(event: ErrorMessageEvent) {
        // An error also replaces the status, so the next tap is judged by the error's status.
        status = event.otaServiceStatus
        progressBar.visibility = View.GONE
        percentage.visibility = View.GONE
        // An explicit message comes first; otherwise the resource id is used if it is nonzero,
        // since 0 is no valid resource; otherwise the subtitle is blank.
        subtitle.text = event.errorMessage
            ?: if (event.errorResource != 0) getString(event.errorResource) else ""
        button.setText(R.string.check_updates)
    }

    private fun showStatus(status: Int, progress: Int) {
        // The progress views show only while downloading or installing. For example, DOWNLOADING
        // with progress 42 shows the bar at 42 and "42%". Other statuses hide them, although their
        // values are still set.
        val withProgress = status == OTAUpdateService3.STATUS_DOWNLOADING || status == OTAUpdateService3.STATUS_INSTALLING
        progressBar.visibility = if (withProgress) View.VISIBLE else View.GONE
        percentage.visibility = progressBar.visibility
        progressBar.progress = progress
        percentage.text = "$progress%"
        // Only UPDATE_FOUND offers "update now"; every other status offers a new check, which
        // matches the choice onButtonClick makes.
        button.setText(if (status == OTAUpdateService3.STATUS_UPDATE_FOUND) R.string.update_now else R.string.check_updates)
        subtitle.text = when (status) {
            OTAUpdateService3.STATUS_CHECKING -> getString(R.string.checking_for_updates)
            OTAUpdateService3.STATUS_DOWNLOADING, OTAUpdateService3.STATUS_DOWNLOAD_COMPLETED -> getString(R.string.downloading)
            // Adds the saved ROM's build number on a second line; if no ROM is saved, the second
            // line is empty.
            OTAUpdateService3.STATUS_UPDATE_FOUND ->
                getString(R.string.update_ready) + "\n" + (SharedPreferences.getRom(this)?.buildNumber ?: "")
            OTAUpdateService3.STATUS_INSTALLING -> getString(R.string.running_update_ab)
            OTAUpdateService3.STATUS_REBOOT -> getString(R.string.update_done_message)
            else -> ""
        }
    }

    companion object {
        private const val TAG = "UpdateActivity2"
    }
}
