package com.android.update.utils;

import android.os.UpdateEngine;

import java.util.Map;

/**
 * Names of the statuses that update_engine reports while it works.
 */
public final class UpdateEngineStatuses {

    private static final Map<Integer, String> STATUS_NAMES =
            UpdateEngineErrorCodes.namesOf(UpdateEngine.UpdateStatusConstants.class);

    private UpdateEngineStatuses() {}

    public static String getStatusText(int status) {
        String name = STATUS_NAMES.get(status);
        return name != null ? name : "UNKNOWN";
    }
}
