package com.android.update.utils;

import android.os.UpdateEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the error codes that update_engine reports when it finishes applying a payload.
 */
public final class UpdateEngineErrorCodes {

    private static final Map<Integer, String> CODE_NAMES = namesOf(UpdateEngine.ErrorCodeConstants.class);

    private UpdateEngineErrorCodes() {}

    /** The names of the int constants of one of UpdateEngine's constant classes, by value. */
    static Map<Integer, String> namesOf(Class<?> constants) {
        Map<Integer, String> names = new HashMap<>();
        for (Field field : constants.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
            try {
                names.put(field.getInt(null), field.getName());
            } catch (IllegalAccessException ignored) {
            }
        }
        return names;
    }

    public static String getCodeName(int errorCode) {
        String name = CODE_NAMES.get(errorCode);
        return name != null ? name : "UNKNOWN";
    }

    /**
     * An update that is applied but not active yet counts as succeeded too.
     */
    public static boolean isUpdateSucceeded(int errorCode) {
        return errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS
                || errorCode == UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE;
    }
}
