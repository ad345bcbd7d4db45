/*
 * Stores and reads simple values and Gson-serialized objects in one SharedPreferences file opened
 * in private mode. Every method opens that file on first use and caches it in the static prefs
 * field, so the Context of the first caller decides the instance and later contexts are ignored.
 * Writes run inside blocks passed to CoroutineExtensionsKt.launchIOJava and finish with commit(),
 * while reads go straight to the cached instance. Object storage layers JSON on top of the string
 * methods.
 */
package com.brimevia.services.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brimevia.services.utils.extensions.CoroutineExtensionsKt;

import java.lang.reflect.Type;

/**
 * Description: Get, save data into SharedPreferences
 */
public class PreferenceUtils {
    /**
     * Shared lazily by all readers and writers; it is filled by whichever code reaches a null
     * check first, including code running inside a launchIOJava block.
     */
    private static SharedPreferences prefs;

    // ----List of keys to be saved-----
    // General key
    public static final String PREF_HANDSHAKE                   = "PREF_HANDSHAKE";
    public static final String PREF_BOOTSTRAP                   = "PREF_BOOTSTRAP";
    public static final String PREF_APP_CONFIGURATIONS          = "PREF_APP_CONFIGURATIONS";
    public static final String PREF_HANDSHAKE_ID                = "PREF_HANDSHAKE_ID";
    public static final String PREF_HANDSHAKE_TOKEN             = "PREF_HANDSHAKE_TOKEN";
    public static final String PREF_HANDSHAKE_TIME              = "PREF_HANDSHAKE_TIME";
    public static final String PREF_HANDSHAKE_EXPIRATION        = "PREF_HANDSHAKE_EXPIRATION";
    public static final String PREF_SYNC                        = "PREF_SYNC";
    public static final String PREF_AUTH_DATA_UPDATE_TIMESTAMP  = "PREF_AUTH_DATA_UPDATE_TIMESTAMP";
    public static final String PREF_KEEP_OPEN                   = "PREF_KEEP_OPEN";

    /**
     * commit() writes synchronously within the launched block, so the value is only persisted once
     * that block has run.
     */
    public static void saveString(Context context, String key, String value) {
        CoroutineExtensionsKt.launchIOJava(() -> {
            if (prefs == null)
                prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        });
    }

    /**
     * A missing key reads as an empty string, the same as a stored empty value.
     */
    public static String getString(Context context, String key) {
        if (prefs == null)
            prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static void saveLong(Context context, String key, long value) {
        CoroutineExtensionsKt.launchIOJava(() -> {
            if (prefs == null)
                prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        });
    }

    /**
     * A missing key reads as 0, so a stored 0 cannot be told apart from no value.
     */
    public static long getLong(Context context, String key) {
        if (prefs == null)
            prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        CoroutineExtensionsKt.launchIOJava(() -> {
            if (prefs == null)
                prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        });
    }

    /**
     * Absent keys read as false, matching a stored false.
     */
    public static boolean getBoolean(Context context, String key) {
        if (prefs == null)
            prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * Serialization happens inside the launched block, and saveString then launches a second block
     * for the write. The object's fields are therefore read when the first block runs, not at the
     * call.
     */
    public static void saveInPreferences(Context context, String key, Object object) {
        CoroutineExtensionsKt.launchIOJava(() -> {
            String jsonString    = GsonInstance.getInstance().getGson().toJson(object);
            PreferenceUtils.saveString(context, key, jsonString);
        });
    }

    /**
     * Returns null for a missing or empty entry; otherwise Gson parses the stored JSON into the
     * given Type, which suits generic targets such as lists described by a TypeToken.
     */
    public static Object getFromPreferences(Context context, String key, Type type) {
        String jsonString = PreferenceUtils.getString(context, key);
        if (!TextUtils.isEmpty(jsonString)) {
            return GsonInstance.getInstance().getGson().fromJson(jsonString, type);
        }
        return null;
    }

    /**
     * Class-based variant for non-generic targets, with the same null rule; the caller casts the
     * returned Object.
     */
    public static Object getFromPreferences(Context context, String key, Class type) {
        String jsonString = PreferenceUtils.getString(context, key);
        if (!TextUtils.isEmpty(jsonString)) {
            return GsonInstance.getInstance().getGson().fromJson(jsonString, type);
        }
        return null;
    }
}
