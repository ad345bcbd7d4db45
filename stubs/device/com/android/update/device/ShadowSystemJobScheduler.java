package com.android.update.device;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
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
    /** When each job was scheduled or last ran, in SystemClock.elapsedRealtime(). */
    private static final Map<Integer, Long> SINCE = new HashMap<>();

    @Implementation
    @Override
    public int schedule(JobInfo job) {
        synchronized (JOBS) {
            JOBS.put(job.getId(), job);
            SINCE.put(job.getId(), SystemClock.elapsedRealtime());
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

    /** When the job falls due: after its delay, or its period for a periodic job. */
    public static long dueAt(JobInfo job) {
        synchronized (JOBS) {
            return SINCE.get(job.getId()) + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis());
        }
    }

    /** The pending job that falls due first, or null when none is pending. */
    public static JobInfo nextJob() {
        synchronized (JOBS) {
            JobInfo next = null;
            for (JobInfo job : JOBS.values()) {
                if (next == null || dueAt(job) < dueAt(next)) next = job;
            }
            return next;
        }
    }

    /** A job has run: a one-off job is done, a periodic one waits for its next period. */
    public static void ran(JobInfo job) {
        synchronized (JOBS) {
            if (job.isPeriodic()) {
                SINCE.put(job.getId(), SystemClock.elapsedRealtime());
            } else if (JOBS.get(job.getId()) == job) {
                JOBS.remove(job.getId());
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (JOBS) {
            JOBS.clear();
            SINCE.clear();
        }
    }
}
