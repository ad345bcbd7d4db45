package com.android.update.utils;

import android.os.UpdateEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the statuses that update_engine reports while it works.
 */
public final class UpdateEngineStatuses {

    private static final Map<Integer, String> STATUS_NAMES = new HashMap<>();

    static {
        for (Field field : UpdateEngine.UpdateStatusConstants.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
            try {
                STATUS_NAMES.put(field.getInt(null), field.getName());
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    private UpdateEngineStatuses() {}

    public static String getStatusText(int status) {
        String name = STATUS_NAMES.get(status);
        return name != null ? name : "UNKNOWN";
    }
}
