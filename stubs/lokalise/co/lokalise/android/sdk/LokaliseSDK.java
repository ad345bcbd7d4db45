package co.lokalise.android.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Lokalise SDK (over-the-air translations), which is not served here. It only
 * records that the app initialised it; translations come from the app's own resources.
 */
public final class LokaliseSDK {

    private static final String TAG = "LokaliseSDK";

    private LokaliseSDK() {}

    public static void init(String sdkToken, String projectId, Context context) {
        Log.i(TAG, "Initialised for project " + projectId + " with " + context);
    }
}
