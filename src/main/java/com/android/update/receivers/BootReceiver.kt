/*
 * Restarts the updater's background work after a boot-type broadcast. Every broadcast is first
 * mapped to an action, and a plain boot-completed broadcast is dropped unless a stored flag says
 * the device was booted again. Otherwise the receiver clears the cached OTA configs, cancels all
 * queued work and schedules GetConfigsWork 30 s later. It schedules RebootCheckWork 40 s later
 * when the last reboot was caused by an update. On A/B devices it also starts the diagnostic
 * service.
 */
package com.android.update.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.android.update.utils.SharedPreferences
import com.android.update.utils.Utils
import com.android.update.utils.WorkUtils
import com.android.update.utils.logD
import com.android.update.works.GetConfigsWork
import com.android.update.works.RebootCheckWork
import java.util.concurrent.TimeUnit

class BootReceiver : BroadcastReceiver() {
    companion object {
        private val TAG: String = "UpdateBoot"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        var action = (intent?.action)
        // A null intent, a null action and the custom persistent-restart action all become
        // ACTION_BOOT_COMPLETED, so they all pass through the same gate below.
        if (intent == null || action == null || action == "com.brimevia.persistentrestartapps.BOOT_COMPLETED") {
            action = Intent.ACTION_BOOT_COMPLETED
        }

        val source = intent?.getStringExtra("source")
        TAG.logD("Received action: $action | source")


        val appContext = context?.applicationContext
        if (appContext == null) {
            Log.i(TAG, "Application context is null")
            return
        }
        // If Utils.getContext returns null, the !! throws NullPointerException and nothing below
        // runs.
        val protectedContext = Utils.getContext(appContext)!!
        val isDeviceBackAgain = SharedPreferences.deviceWasBootedAgain(protectedContext)
        Log.i(
            TAG,
            "InitBoot.onReceive... | Received action: $action | Source: $source | Device Was Booted Again: $isDeviceBackAgain"
        )


        // For example, a normalized boot-completed broadcast with isDeviceBackAgain false returns
        // here, while any other action continues whatever the flag says.
        if (!isDeviceBackAgain && action == (Intent.ACTION_BOOT_COMPLETED) ) {
            return
        }

        TAG.logD("Continuing...")

        // Clearing the configs and cancelling all work happen before the new requests are
        // enqueued, so the 30 s GetConfigsWork and the 40 s RebootCheckWork queued below are not
        // cancelled themselves.
        Utils.saveStringPreference(protectedContext, Utils.PREF_OTA_CONFIGS, "")

        // Clear old work before starting
        WorkUtils.cancelAll(protectedContext)


        // Start updater
        WorkUtils.enqueueDelayedRequestWithoutNetwork(
            protectedContext,
            "GetConfigsWork",
            GetConfigsWork::class.java,
            30,
            TimeUnit.SECONDS
        )


        // Check if update was succeed
        checkRebootVerify(protectedContext)


        // This matches Update, which creates its UpdateManager only under the same isAB check.
        if (Utils.isAB()) {
            Log.i(TAG, "Check A/B update state")
            Utils.startDiagnosticService(protectedContext)
        }
    }

    /**
     * The reboot-reason flag is cleared before RebootCheckWork is enqueued, so a later boot
     * without a new update does not queue it again. The check runs 40 s after boot, 10 s after
     * GetConfigsWork, and uses enqueueDelayedRequest rather than the WithoutNetwork variant used
     * for GetConfigsWork.
     */
    private fun checkRebootVerify(protectedContext: Context) {
        val isRebootReasonUpdate = SharedPreferences.isRebootReasonUpdate(protectedContext)
        if (isRebootReasonUpdate) {
            Log.i(TAG, "A reboot from update was done, checking")
            SharedPreferences.clearRebootReasonUpdate(protectedContext)
            WorkUtils.enqueueDelayedRequest(
                protectedContext,
                "RebootCheckWork",
                RebootCheckWork::class.java,
                40,
                TimeUnit.SECONDS
            );
        }
    }
}
