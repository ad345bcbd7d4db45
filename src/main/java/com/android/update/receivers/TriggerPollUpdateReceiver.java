/*
 * Turns command broadcasts into update work. An intent carrying the command payload extra starts
 * an OTA update check from the socket, passing on the allow-local preference. Otherwise, a true
 * periodic-verification flag saves the preference that turns on periodic config checks.
 */
package com.android.update.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.update.services.OTAUpdateService3;
import com.android.update.utils.Utils;

public class TriggerPollUpdateReceiver extends BroadcastReceiver
{
    private static final String TAG = "TriggerPollUpdater";
    public static final String EXTRA_SCHEDULE_PERIODIC_VERIFICATION = "EXTRA_SCHEDULE_PERIODIC_VERIFICATION";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Intents with no extras are ignored entirely.
        if(intent.getExtras() != null)
        {
            // The payload extra takes precedence, so the periodic flag is never read when both are
            // present.
            if(intent.hasExtra(OTAUpdateService3.EXTRA_COMMAND_PAYLOAD))
            {
                //Allow local builds
                boolean localBuild = Utils.getBooleanPreference(context, Utils.PREF_ALLOW_LOCAL, false);
                Log.i(TAG, "Received command from device control, starting OTA update verification...");
                Utils.startServiceAsPending(OTAUpdateService3.newIntent(context, OTAUpdateService3.COMMAND_CHECK_FOR_UPDATES_FROM_SOCKET, localBuild));
            }
            else if(intent.getBooleanExtra(EXTRA_SCHEDULE_PERIODIC_VERIFICATION, false))
                Utils.saveBooleanPreference(context, Utils.PREF_CHECK_CONFIGS_PERIODICALLY, true);
        }
    }
}
