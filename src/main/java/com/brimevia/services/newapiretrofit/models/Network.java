/*
 * Gson model for the network section of a status report. The VPN, mobile and internet parts map to
 * typed classes, while the ethernet and wireless parts stay as raw JSON objects. Unlike its
 * siblings, toString builds the text by concatenation rather than through Gson.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class Network {

    /**
     * Raw JsonObject: no typed model, so callers read its members by key; wireless is handled the
     * same way.
     */
    @SerializedName("ethernet")
    private JsonObject ethernet;

    @SerializedName("vpn")
    private Vpn vpn;

    @SerializedName("mobile")
    private Mobile mobile;

    @SerializedName("wireless")
    private JsonObject wireless;

    @SerializedName("internet")
    private Internet internet;

    public void setEthernet(JsonObject ethernet) {
        this.ethernet = ethernet;
    }

    public JsonObject getEthernet() {
        return ethernet;
    }

    public void setVpn(Vpn vpn) {
        this.vpn = vpn;
    }

    public Vpn getVpn() {
        return vpn;
    }

    public void setMobile(Mobile mobile) {
        this.mobile = mobile;
    }

    public Mobile getMobile() {
        return mobile;
    }

    public void setWireless(JsonObject wireless) {
        this.wireless = wireless;
    }

    public JsonObject getWireless() {
        return wireless;
    }

    public void setInternet(Internet internet) {
        this.internet = internet;
    }

    public Internet getInternet() {
        return internet;
    }

    @Override
    public String toString() {
        // Each part prints through its own toString, so internet appears as Gson JSON, and a null
        // part prints as 'null'.
        return
                "Network{" +
                        "ethernet = '" + ethernet + '\'' +
                        ",vpn = '" + vpn + '\'' +
                        ",mobile = '" + mobile + '\'' +
                        ",wireless = '" + wireless + '\'' +
                        ",internet = '" + internet + '\'' +
                        "}";
    }
}
