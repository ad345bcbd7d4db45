/*
 * A job that the scheduler runs periodically. Each run reads the allowLocal flag from the job's
 * extras, starts OTAUpdateService3 with the polling check command and finishes at once. The
 * companion schedules and cancels this job under one id, which WorkUtils.jobId derives from NAME.
 * Because that id never changes, scheduling again replaces the earlier job.
 */
package com.android.update.works

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.os.PersistableBundle
import android.util.Log
import com.android.update.Update
import com.android.update.services.OTAUpdateService3
import com.android.update.utils.WorkUtils
import java.util.concurrent.TimeUnit

/**
 * The periodic OTA poll: each run starts an OTA check in OTAUpdateService3.
 */
class JobPoolingOTAUpdateWork : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        // If the params or the extras are missing, the flag reads as false.
        val allowLocal = params?.extras?.getBoolean(EXTRA_ALLOW_LOCAL, false) ?: false
        Log.i(TAG, "Polling for OTA updates, allowLocal=$allowLocal")
        startService(
            OTAUpdateService3.newIntent(this, OTAUpdateService3.COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC, allowLocal)
        )
        // False tells the scheduler the job is already finished, because the check runs in the
        // service.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        private const val TAG = "JobPoolingOTAUpdate"
        private const val NAME = "JobPoolingOTAUpdateWork"
        private const val EXTRA_ALLOW_LOCAL = "allowLocal"

        /**
         * Every interval minutes while a network is connected; replaces the earlier schedule.
         */
        @JvmStatic
        fun enqueuePeriodicRequest(interval: Int, allowLocal: Boolean) {
            // Uses the application-wide instance, which must already be set when this is called.
            val context = Update.instance!!
            val extras = PersistableBundle().apply { putBoolean(EXTRA_ALLOW_LOCAL, allowLocal) }
            // This is the same id that cancelRequest uses, so both refer to one job.
            val jobInfo = JobInfo.Builder(WorkUtils.jobId(NAME), ComponentName(context, JobPoolingOTAUpdateWork::class.java))
                .setPeriodic(TimeUnit.MINUTES.toMillis(interval.toLong()))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build()
            context.getSystemService(JobScheduler::class.java)!!.schedule(jobInfo)
            Log.i(TAG, "Periodic OTA poll every $interval minutes")
        }

        @JvmStatic
        fun cancelRequest() {
            Update.instance!!.getSystemService(JobScheduler::class.java)!!.cancel(WorkUtils.jobId(NAME))
            Log.i(TAG, "Periodic OTA poll cancelled")
        }
    }
}
