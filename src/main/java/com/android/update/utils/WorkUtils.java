package com.android.update.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * The app's background work on the framework's JobScheduler. A job's id comes from its name, so
 * scheduling the same name again replaces the earlier job.
 */
public final class WorkUtils {

    private static final String TAG = "WorkUtils";

    private WorkUtils() {}

    public static int jobId(String name) {
        return name.hashCode();
    }

    public static void cancelAll(Context context) {
        Log.i(TAG, "Cancelling all work");
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    /**
     * Runs cls once after the delay, whether or not a network is connected.
     */
    public static void enqueueDelayedRequestWithoutNetwork(Context context, String name,
            Class<? extends JobService> cls, long delay, TimeUnit unit) {
        enqueue(context, name, cls, delay, unit, JobInfo.NETWORK_TYPE_NONE);
    }

    /**
     * Runs cls once after the delay, as soon as a network is connected.
     */
    public static void enqueueDelayedRequest(Context context, String name,
            Class<? extends JobService> cls, long delay, TimeUnit unit) {
        enqueue(context, name, cls, delay, unit, JobInfo.NETWORK_TYPE_ANY);
    }

    private static void enqueue(Context context, String name, Class<? extends JobService> cls,
            long delay, TimeUnit unit, int networkType) {
        JobInfo jobInfo = new JobInfo.Builder(jobId(name), new ComponentName(context, cls))
                .setMinimumLatency(unit.toMillis(delay))
                .setRequiredNetworkType(networkType)
                .build();
        int result = context.getSystemService(JobScheduler.class).schedule(jobInfo);
        Log.i(TAG, "Scheduled " + name + " in " + delay + " " + unit + ": "
                + (result == JobScheduler.RESULT_SUCCESS ? "ok" : "failed"));
    }
}
