/*
 * Runs a one-shot diagnostic pass as a scheduled job, at most once per kernel boot. onStartJob
 * launches an IO coroutine that compares the kernel boot ID with the one stored in preferences. On
 * a new boot it attaches logging callbacks to the app's shared UpdateManager, binds it, logs slot
 * and boot properties and saves the boot ID. It then waits 5 s so callbacks can arrive and calls
 * finishJob, which runs its cleanup only once. Two callbacks act as well as log: a
 * slot-switch-required state requests a slot switch on reboot, and a failed payload completion
 * resets the update.
 */
package com.android.update.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.os.UpdateEngine
import android.util.Log
import com.android.update.Update
import com.android.update.utils.SharedPreferences
import com.android.update.utils.UpdateEngineErrorCodes
import com.android.update.utils.UpdateEngineStatuses
import com.android.update.utils.UpdateManager
import com.android.update.utils.UpdaterState
import com.android.update.utils.Utils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DiagnosticsService : JobService() {
    val TAG = "DiagnosticsService"
    /**
     * Null when Update.instance or its updateManager is null, as on non-A/B devices; every ?. call
     * below then does nothing.
     */
    var mUpdateManager: UpdateManager? = null

    /**
     * Guards finishJob so the cancel, unbind and jobFinished calls happen at most once.
     */
    private var finished = false
    private var jobParams: JobParameters? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the scope; both finishJob and
     * onStopJob cancel the scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.i(TAG, "onStartJob")
        // Kept so finishJob, which runs from the coroutine, can pass the same parameters to
        // jobFinished.
        jobParams = params

        serviceScope.launch {
            val currentBootId = getBootId()
            val lastBootId = SharedPreferences.getPrevBootId(this@DiagnosticsService)

            // A matching ID means this pass already ran in the current boot, so control goes
            // straight to finishJob.
            if (currentBootId != lastBootId) {
                mUpdateManager = Update.instance?.updateManager
                // All four callbacks are registered before bind(), so the manager already holds
                // them when binding begins.
                mUpdateManager?.setOnStateChangeCallback { state -> onUpdaterStateChange(state) }
                mUpdateManager?.setOnEngineStatusUpdateCallback { statusCode ->
                    onEngineStatusUpdate(statusCode)
                }
                mUpdateManager?.setOnEngineCompleteCallback { errorCode ->
                    onEnginePayloadApplicationComplete(errorCode)
                }
                mUpdateManager?.setOnProgressUpdateCallback { progressPercent ->
                    onProgressUpdate(progressPercent)
                }
                mUpdateManager?.bind()


                // Get system vars
                val slotSuffix = Utils.getProp("ro.boot.slot_suffix")
                val bootReason = Utils.getProp("ro.boot.bootreason")
                val verifiedBoot = Utils.getProp("ro.boot.verifiedbootstate")
                val fingerprint = Build.FINGERPRINT
                Log.i(
                    TAG,
                    "slotSuffix=$slotSuffix\n" +
                            "bootReason=$bootReason\n" +
                            "verifiedBoot=$verifiedBoot\n" +
                            "fingerprint=$fingerprint"
                )

                // Store the current boot ID to prevent re-running
                SharedPreferences.setPrevBootId(this@DiagnosticsService, currentBootId)

                // Keeps the manager bound for 5 s so engine callbacks can be logged before
                // finishJob unbinds it.
                delay(5000)
            }

            // Reached on both branches. Note that finishJob unbinds the UpdateManager owned by the
            // Update application, not a private copy.
            finishJob()
        }


        // Returning true tells JobScheduler the job is still running until jobFinished is called.
        return true // Work is being done in the background
    }

    /**
     * Reads the kernel's per-boot ID; trim drops the trailing newline. On any exception the error
     * is logged and bootId keeps its initial value.
     */
    fun getBootId(): String {
        var bootId: String = ""
        try {
            bootId = File("/proc/sys/kernel/random/boot_id").readText().trim()
            Log.i(TAG, "boot_id = $bootId")
        } catch (e: Exception) {
            Log.e(TAG, "Cannot read boot_id: ${e.message}")
        }
        return bootId
    }

    @Synchronized
    private fun finishJob() {
        if (finished) return
        finished = true
        serviceScope.cancel()
        mUpdateManager?.unbind()
        jobParams?.let { jobFinished(it, false) }
    }


    /**
     * Cancels and unbinds without setting finished. Returning false tells the system not to
     * reschedule the stopped job.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        serviceScope.cancel()
        // System prefers to stop the job
        mUpdateManager?.unbind()
        return false
    }


    /**
     * progress is a fraction. For example, 0.437 × 100 = 43.7, which toInt truncates to 43 in the
     * log.
     */
    private fun onProgressUpdate(progress: Double) {
        Log.i(
            TAG,
            "onProgressUpdate = " + (progress * 100).toInt() + " UpdateState= " + mUpdateManager?.getUpdaterStateText()
        )
    }

    private fun onEngineStatusUpdate(updateStatusConstants: Int) {
        Log.i(
            TAG,
            "onEngineStatusUpdate UpdateEngine.UpdateStatusConstant= " + UpdateEngineStatuses.getStatusText(
                updateStatusConstants
            ) + "/" + updateStatusConstants
        )
    }

    private fun onUpdaterStateChange(state: Int) {
        Log.i(TAG, "onUpdaterStateChange UpdaterState=" + mUpdateManager?.getUpdaterStateText(state))

        // This is the only state that triggers an action; all other states are only logged.
        if (state == UpdaterState.SLOT_SWITCH_REQUIRED) {
            mUpdateManager?.setSwitchSlotOnReboot()
        }
    }

    private fun onEnginePayloadApplicationComplete(errorCode: Int) {
        val succeeded = if (UpdateEngineErrorCodes.isUpdateSucceeded(errorCode)) "SUCCESS" else "FAILURE"
        Log.i(
            TAG,
            "onEnginePayloadApplicationComplete UpdateEngine.ErrorCodeConstant= " + UpdateEngineErrorCodes.getCodeName(
                errorCode
            ) + "/" + errorCode + " isUpdateSucceeded= " + succeeded
        )
        // UPDATED_BUT_NOT_ACTIVE is only logged, SUCCESS does nothing, and every other code resets
        // the update.
        if (errorCode == UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE) {
            Log.i(TAG, "Updated but not active")
        } else if (errorCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
            try {
                mUpdateManager?.resetUpdate()
            } catch (e: UpdaterState.InvalidTransitionException) {
                Log.e(TAG, "Error: " + e.message)
            }
        }
    }
}
