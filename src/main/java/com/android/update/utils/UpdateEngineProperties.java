package com.android.update.utils;

/**
 * Properties passed to the update engine.
 */
public final class UpdateEngineProperties {

    // Disables switching slot on reboot after applying the update.
    public static final String PROPERTY_DISABLE_SWITCH_SLOT_ON_REBOOT =
            "SWITCH_SLOT_ON_REBOOT=0";

    /**
     * Key=value string; the value 0 turns the post-install step off.
     */
    public static final String PROPERTY_SKIP_POST_INSTALL = "RUN_POST_INSTALL=0";

    /**
     * Holds constants only and cannot be instantiated.
     */
    private UpdateEngineProperties() {}
}
