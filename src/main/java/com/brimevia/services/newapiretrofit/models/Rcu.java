/*
 * Parcelable holder for a single battery reading. Resources maps it under the JSON key "remote".
 * The Parcel form is one int, written and read in the same position.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brimevia.services.utils.GsonInstance;

public class Rcu implements Parcelable {
    public static final Parcelable.Creator<Rcu> CREATOR = new Parcelable.Creator<Rcu>() {
        @Override
        public Rcu createFromParcel(Parcel in) {
            return new Rcu(in);
        }

        @Override
        public Rcu[] newArray(int size) {
            return new Rcu[size];
        }
    };
    /**
     * A primitive int, so an unset or absent value reads 0, the same as a reported 0.
     */
    private int battery;

    /**
     * The explicit no-arg constructor is needed because declaring the Parcel constructor removes
     * Java's implicit default one.
     */
    public Rcu() {
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    protected Rcu(Parcel in) {
        // Must mirror writeToParcel, which writes this single int.
        battery = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(battery);
    }

    @Override
    public String toString() {
        return GsonInstance.getInstance().getGson().toJson(this);
    }
}
