/*
 * Gson model for the internet block of a network status report. It carries connectivity, public
 * address, bandwidth figures and a raw speed-test payload. toString prints the object as JSON via
 * the shared Gson instance.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.brimevia.services.utils.GsonInstance;

public class Internet {

    private String upload;

    private String download;

    @SerializedName("public_ip")
    private String publicIp;

    /**
     * Kept as an unparsed JsonObject, so callers read its members by key themselves.
     */
    @SerializedName("speed_test")
    private JsonObject speedTest;

    /**
     * A primitive, so it reads false when the JSON omits the key.
     */
    @SerializedName("is_connected")
    private boolean isConnected;

    /**
     * Boxed Integer so an absent value stays null, distinct from a reported 0; unboxing it without
     * a null check throws.
     */
    @SerializedName("download_bandwidth")
    private Integer downloadBandwidth;

    @SerializedName("upload_bandwidth")
    private Integer uploadBandwidth;

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * Accessor name follows the field name isConnected rather than the usual isConnected().
     */
    public boolean isIsConnected() {
        return isConnected;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setUploadBandwidth(Integer uploadBandwidth) {
        this.uploadBandwidth = uploadBandwidth;
    }

    public Integer getUploadBandwidth() {
        return uploadBandwidth;
    }

    public void setDownloadBandwidth(Integer downloadBandwidth) {
        this.downloadBandwidth = downloadBandwidth;
    }

    public Integer getDownloadBandwidth() {
        return downloadBandwidth;
    }

    public JsonObject getSpeedTest() {
        return speedTest;
    }

    public void setSpeedTest(JsonObject speedTest) {
        this.speedTest = speedTest;
    }

    @Override
    public String toString() {
        return GsonInstance.getInstance().getGson().toJson(this);
    }
}
