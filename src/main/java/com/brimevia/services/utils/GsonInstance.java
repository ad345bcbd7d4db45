/*
 * getInstance creates the single GsonInstance on its first call and returns it afterwards. Because
 * it is synchronized, concurrent first calls still share one object and so one Gson.
 */
package com.brimevia.services.utils;

import com.google.gson.Gson;

/**
 * One Gson shared by the library and the app.
 */
public class GsonInstance {

    private static GsonInstance instance;

    private final Gson gson = new Gson();

    private GsonInstance() {
    }

    public static synchronized GsonInstance getInstance() {
        if (instance == null) {
            instance = new GsonInstance();
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
