/*
 * Speed-test settings: an on/off flag, an interval, platform and server names, and four endpoint
 * URLs. They are mapped from JSON by Gson and carried between components as a Parcelable. The
 * Parcel constructor and writeToParcel handle the eight fields in the same order: enabled,
 * interval, platform, server, dlURL, ulURL, pingURL, getIpURL. toString renders JSON through the
 * shared Gson instance.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimevia.services.utils.GsonInstance;

public class SpeedTest implements Parcelable {
    public static final Parcelable.Creator<SpeedTest> CREATOR = new Parcelable.Creator<SpeedTest>() {
        @Override
        public SpeedTest createFromParcel(Parcel in) {
            return new SpeedTest(in);
        }

        @Override
        public SpeedTest[] newArray(int size) {
            return new SpeedTest[size];
        }
    };
    @Expose
    @SerializedName("enabled")
    private boolean enabled;
    /**
     * A primitive int, so it reads 0 when the JSON omits it; the code gives it no unit.
     */
    @Expose
    @SerializedName("interval")
    private int interval;
    @Expose
    @SerializedName("platform")
    private String platform;
    @Expose
    @SerializedName("server")
    private String server;
    @Expose
    @SerializedName("dlURL")
    private String dlURL;
    @Expose
    @SerializedName("ulURL")
    private String ulURL;
    @Expose
    @SerializedName("pingURL")
    private String pingURL;
    @Expose
    @SerializedName("getIpURL")
    private String getIpURL;

    /**
     * Keeps a public no-arg constructor alongside the Parcel one, since declaring any constructor
     * removes Java's implicit default.
     */
    public SpeedTest() {
    }

    protected SpeedTest(Parcel in) {
        // The boolean travels as a byte; any non-zero value reads as true, matching the 1 or 0
        // written in writeToParcel.
        enabled = in.readByte() != 0;
        interval = in.readInt();
        // readString returns null for a string written as null, so unset URLs and names survive
        // the round trip as null.
        platform = in.readString();
        server = in.readString();
        dlURL = in.readString();
        ulURL = in.readString();
        pingURL = in.readString();
        getIpURL = in.readString();
    }

    /**
     * Named getEnabled rather than isEnabled; callers use this exact name.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDlURL() {
        return dlURL;
    }

    public void setDlURL(String dlURL) {
        this.dlURL = dlURL;
    }

    public String getUlURL() {
        return ulURL;
    }

    public void setUlURL(String ulURL) {
        this.ulURL = ulURL;
    }

    public String getPingURL() {
        return pingURL;
    }

    public void setPingURL(String pingURL) {
        this.pingURL = pingURL;
    }

    public String getGetIpURL() {
        return getIpURL;
    }

    public void setGetIpURL(String getIpURL) {
        this.getIpURL = getIpURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write sequence here must match the reads in the Parcel constructor one for one;
        // inserting a field in only one place misaligns every later value.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(interval);
        dest.writeString(platform);
        dest.writeString(server);
        dest.writeString(dlURL);
        dest.writeString(ulURL);
        dest.writeString(pingURL);
        dest.writeString(getIpURL);
    }

    @Override
    public String toString() {
        return GsonInstance.getInstance().getGson().toJson(this);
    }
}
