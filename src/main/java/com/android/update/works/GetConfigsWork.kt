package com.android.update.works

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.util.Log
import com.android.update.services.ConnectionService

/**
 * Asks device control for the OTA configuration through ConnectionService.
 */
class GetConfigsWork : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.i(TAG, "Getting configs")
        startService(Intent(this, ConnectionService::class.java).setAction(ConnectionService.ACTION_GET_CONFIGS))
        // ConnectionService does the work; nothing is left running here.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        private const val TAG = "GetConfigsWork"
    }
}
