/*
 * Gson model for the resources section of a status report. It has typed memory, CPU, storage and
 * remote parts, plus a raw USB array. toString concatenates each part's own toString.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

public class Resources {

    @SerializedName("memory")
    private Memory memory;

    @SerializedName("cpu")
    private Cpu cpu;

    @SerializedName("storage")
    private Storage storage;

    /**
     * The JSON key "remote" maps to an Rcu, which only carries a battery level.
     */
    @SerializedName("remote")
    private Rcu remote;

    /**
     * Kept as a raw JsonArray; callers read each element themselves.
     */
    @SerializedName("usb")
    private JsonArray usb;

    public void setMemory(Memory memory) {
        this.memory = memory;
    }

    public Memory getMemory() {
        return memory;
    }

    public void setCpu(Cpu cpu) {
        this.cpu = cpu;
    }

    public Cpu getCpu() {
        return cpu;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setRemote(Rcu remote) {
        this.remote = remote;
    }

    public Rcu getRemote() {
        return remote;
    }

    public JsonArray getUsb() {
        return usb;
    }

    public void setUsb(JsonArray usb) {
        this.usb = usb;
    }

    @Override
    public String toString() {
        // The remote part prints as JSON through Rcu.toString, while the other typed parts use
        // their own formats; null parts print as 'null'.
        return "Resources{" +
                "memory = '" + memory + '\'' +
                ",cpu = '" + cpu + '\'' +
                ",storage = '" + storage + '\'' +
                ",remote = '" + remote + '\'' +
                ",usb = '" + usb + '\'' +
                "}";
    }
}
