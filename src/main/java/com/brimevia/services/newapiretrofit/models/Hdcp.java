/*
 * Setters fill two private fields that have no getters, so Gson serialisation, under the keys
 * isEnabled and version, is how their values leave the object.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.annotations.SerializedName;

/**
 * HDCP state of the display output.
 */
public class Hdcp {

    @SerializedName("isEnabled")
    private boolean isEnabled;

    @SerializedName("version")
    private String version;

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
