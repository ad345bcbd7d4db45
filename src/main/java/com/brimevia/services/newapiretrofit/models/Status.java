/*
 * Top-level Gson model for a device status report. Security, bluetooth, sound, resources, power
 * and network map to typed classes. Identification, display, location, apps and processes stay as
 * raw JSON objects. It also holds a list of raw "append" entries and a list of notifications.
 * toString serializes the whole tree to JSON through the shared Gson instance.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.brimevia.services.data.model.notification.Notification;
import com.brimevia.services.utils.GsonInstance;

import java.util.List;

public class Status {

    @SerializedName("security")
    private Security security;

    /**
     * Raw JsonObject, as are display, location, apps and processes; callers read them by key, and
     * a missing key leaves the field null.
     */
    @SerializedName("identification")
    private JsonObject identification;

    @SerializedName("bluetooth")
    private Bluetooth bluetooth;

    @SerializedName("display")
    private JsonObject display;

    @SerializedName("sound")
    private Sound sound;

    @SerializedName("resources")
    private Resources resources;

    @SerializedName("location")
    private JsonObject location;

    @SerializedName("power")
    private Power power;

    @SerializedName("network")
    private Network network;

    @SerializedName("apps")
    private JsonObject apps;

    /**
     * The JSON key "append" maps to appEndList, a list of unparsed objects; it is null when the
     * key is absent rather than empty.
     */
    @SerializedName("append")
    private List<JsonObject> appEndList;

    /**
     * Elements are deserialized into the app's Notification data model, so their shape follows
     * that class.
     */
    @SerializedName("notifications")
    private List<Notification> notifications;

    @SerializedName("processes")
    private JsonObject processes;

    public void setSecurity(Security security) {
        this.security = security;
    }

    public Security getSecurity() {
        return security;
    }

    public void setIdentification(JsonObject identification) {
        this.identification = identification;
    }

    public JsonObject getIdentification() {
        return identification;
    }

    public void setBluetooth(Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    public Bluetooth getBluetooth() {
        return bluetooth;
    }

    public void setDisplay(JsonObject display) {
        this.display = display;
    }

    public JsonObject getDisplay() {
        return display;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }

    public Sound getSound() {
        return sound;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public Resources getResources() {
        return resources;
    }

    public void setLocation(JsonObject location) {
        this.location = location;
    }

    public JsonObject getLocation() {
        return location;
    }

    public void setPower(Power power) {
        this.power = power;
    }

    public Power getPower() {
        return power;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return network;
    }

    public void setApps(JsonObject apps) {
        this.apps = apps;
    }

    public JsonObject getApps() {
        return apps;
    }

    public List<JsonObject> getAppEndList() {
        return appEndList;
    }

    public void setAppEndList(List<JsonObject> appEndList) {
        this.appEndList = appEndList;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    public JsonObject getProcesses() {
        return processes;
    }

    public void setProcesses(JsonObject processes) {
        this.processes = processes;
    }

    @Override
    public String toString() {
        // Gson serializes nested parts such as Network and Resources by reflecting over their
        // fields, so their own concatenating toString methods are not used here.
        return GsonInstance.getInstance().getGson().toJson(this);
    }
}
