package com.android.update.works

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.util.Log
import com.android.update.utils.SharedPreferences

/**
 * After a reboot for an update: tells whether the running build is newer than the one saved
 * before the reboot, and removes the installed package.
 */
class RebootCheckWork : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val versionBefore = SharedPreferences.getVersionBeforeReboot(this)
        // Both in seconds, as setVersionBeforeReboot stores them.
        val versionNow = Build.TIME / 1000
        if (versionNow > versionBefore) {
            Log.i(TAG, "Update installed: build time $versionBefore -> $versionNow")
        } else {
            Log.i(TAG, "Update not installed: build time still $versionNow (before reboot $versionBefore)")
        }

        SharedPreferences.getLastOtaZipPath(this)?.let { zip ->
            Log.i(TAG, "Removing ${zip.absolutePath}: ${zip.delete()}")
            SharedPreferences.clearLastOtaZipPath(this)
        }
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        private const val TAG = "RebootCheckWork"
    }
}
