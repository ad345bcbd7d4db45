/*
 * Gson writes the three setter-filled ints as total, used and free. The setters accept any int,
 * negatives included, and keep no relation between the three values.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.annotations.SerializedName;

/**
 * Storage figures of the device status, in megabytes.
 */
public class Storage {

    @SerializedName("total")
    private int total;

    @SerializedName("used")
    private int used;

    @SerializedName("free")
    private int free;

    public void setTotal(int total) {
        this.total = total;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public void setFree(int free) {
        this.free = free;
    }
}
