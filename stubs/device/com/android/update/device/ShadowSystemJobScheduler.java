package com.android.update.device;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Stand-in for the device's job scheduler service on Robolectric: one job table for the whole
 * device, whichever context schedules. (Robolectric's own shadow keeps a table per context, and
 * the app schedules through its device-protected context.)
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowSystemJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final Map<Integer, JobInfo> JOBS = new LinkedHashMap<>();

    @Implementation
    @Override
    public int schedule(JobInfo job) {
        synchronized (JOBS) {
            JOBS.put(job.getId(), job);
        }
        return JobScheduler.RESULT_SUCCESS;
    }

    @Implementation
    @Override
    public void cancel(int jobId) {
        synchronized (JOBS) {
            JOBS.remove(jobId);
        }
    }

    @Implementation
    @Override
    public void cancelAll() {
        synchronized (JOBS) {
            JOBS.clear();
        }
    }

    @Implementation
    @Override
    public List<JobInfo> getAllPendingJobs() {
        synchronized (JOBS) {
            return new ArrayList<>(JOBS.values());
        }
    }

    @Implementation
    @Override
    public JobInfo getPendingJob(int jobId) {
        synchronized (JOBS) {
            return JOBS.get(jobId);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (JOBS) {
            JOBS.clear();
        }
    }
}
