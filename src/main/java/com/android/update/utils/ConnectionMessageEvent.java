/*
 * Carries an OTA schedule setting (an enabled flag, an interval and allowLocal) and applies it.
 * scheduleOTAPeriodic saves allowLocal as a preference, then either enqueues periodic polling work
 * or cancels it, and then blocks the calling thread for one second.
 */
package com.android.update.utils;

import android.util.Log;

import com.android.update.Update;
import com.android.update.works.JobPoolingOTAUpdateWork;

public class ConnectionMessageEvent {

    private static String TAG = "ConnMEvent";
    boolean allowLocal;
    boolean isOtaEnabled;
    int interval;

    public ConnectionMessageEvent(boolean isOtaEnabled, int interval, boolean allowLocal) {
        this.isOtaEnabled = isOtaEnabled;
        this.interval = interval;
        this.allowLocal = allowLocal;

    }

    public void scheduleOTAPeriodic() {
        Log.i(TAG, "scheduleOTAPeriodic isOtaEnabled: " + isOtaEnabled + " interval: " + interval);
        // The preference is written before the branch, so it is saved even when scheduling is
        // cancelled.
        Utils.saveBooleanPreference(Update.Companion.getInstance().getApplicationContext(), Utils.PREF_ALLOW_LOCAL, allowLocal);
        // An interval of zero or below counts as disabled and cancels any queued request.
        if (isOtaEnabled && interval > 0) {
            JobPoolingOTAUpdateWork.enqueuePeriodicRequest(interval, allowLocal);
        } else {
            JobPoolingOTAUpdateWork.cancelRequest();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // An interrupt during the pause is rethrown unchecked.
            throw new RuntimeException(e);
        }


    }

}
