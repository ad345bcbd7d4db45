/*
 * Holds the configuration sections the app receives: fourteen single-object sections plus two
 * lists. It moves between Android components as a Parcelable. The Parcel constructor rebuilds the
 * object field by field, and writeToParcel produces that same sequence, so the two must stay in
 * step. toString renders the whole object as JSON through the shared Gson instance from
 * GsonInstance, which is handy for logging.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brimevia.services.utils.GsonInstance;

import java.util.List;

public class ConfigDataNew implements Parcelable {
    /**
     * Required by the Parcelable contract; Android calls createFromParcel to rebuild an instance
     * from the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ConfigDataNew> CREATOR = new Parcelable.Creator<ConfigDataNew>() {
        @Override
        public ConfigDataNew createFromParcel(Parcel in) {
            return new ConfigDataNew(in);
        }

        @Override
        public ConfigDataNew[] newArray(int size) {
            // Returns an array of the requested size with every slot still null.
            return new ConfigDataNew[size];
        }
    };
    private Handshake handshake;
    private Analytic analytics;
    private Help help;
    private OtaData ota;
    private ConfigStatus status;
    private AppsConfig apps;
    private Disconnect disconnect;
    private MaintenanceData maintenance;

    private PushNew push;

    private Lock lock;

    private SpeedTest speedTest;

    private Remote remote;

    /**
     * Typed as Property, so its shape comes from that class rather than from a section type of its
     * own.
     */
    private Property notifications;

    private AppsPersistentData persistentUpdate;

    private List<Permission> appPermissions;

    private List<WifiConfig> defaultNetworks;
    /**
     * Reads sections in exactly the order writeToParcel writes them: handshake, analytics, help,
     * ota, status, apps, push, lock, disconnect, maintenance, speedTest, remote, notifications,
     * persistentUpdate. Reordering either side shifts every later read onto the wrong type.
     */
    protected ConfigDataNew(Parcel in) {
        // Each nested type's own class loader is passed so the Parcel can find that type's CREATOR
        // during unmarshalling.
        handshake = in.readParcelable(Handshake.class.getClassLoader());
        analytics = in.readParcelable(Analytic.class.getClassLoader());
        help = in.readParcelable(Help.class.getClassLoader());
        ota = in.readParcelable(OtaData.class.getClassLoader());
        status = in.readParcelable(ConfigStatus.class.getClassLoader());
        apps = in.readParcelable(AppsConfig.class.getClassLoader());
        // Push and lock come before disconnect here, following the write order rather than the
        // field declaration order; keep it that way when adding sections.
        push = in.readParcelable(PushNew.class.getClassLoader());
        lock = in.readParcelable(Lock.class.getClassLoader());
        disconnect = in.readParcelable(Disconnect.class.getClassLoader());
        maintenance = in.readParcelable(MaintenanceData.class.getClassLoader());
        speedTest = in.readParcelable(SpeedTest.class.getClassLoader());
        remote = in.readParcelable(Remote.class.getClassLoader());
        notifications = in.readParcelable(Property.class.getClassLoader());
        persistentUpdate = in.readParcelable(AppsPersistentData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled data carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records a null marker for a null section, so a section that was never
        // set comes back as null instead of failing.
        dest.writeParcelable(handshake, flags);
        dest.writeParcelable(analytics, flags);
        dest.writeParcelable(help, flags);
        dest.writeParcelable(ota, flags);
        dest.writeParcelable(status, flags);
        dest.writeParcelable(apps, flags);
        // Must stay in the same position as the read in the Parcel constructor.
        dest.writeParcelable(push, flags);
        dest.writeParcelable(lock, flags);
        dest.writeParcelable(disconnect, flags);
        dest.writeParcelable(maintenance, flags);
        dest.writeParcelable(speedTest, flags);
        dest.writeParcelable(remote, flags);
        dest.writeParcelable(notifications, flags);
        dest.writeParcelable(persistentUpdate, flags);
    }

    public Analytic getAnalytics() {
        return analytics;
    }

    public void setAnalytics(Analytic analytics) {
        this.analytics = analytics;
    }

    public Help getHelp() {
        return help;
    }

    public void setHelp(Help help) {
        this.help = help;
    }

    public OtaData getOta() {
        return ota;
    }

    public void setOta(OtaData ota) {
        this.ota = ota;
    }

    public ConfigStatus getStatus() {
        return status;
    }

    public void setStatus(ConfigStatus status) {
        this.status = status;
    }

    public AppsConfig getApps() {
        return apps;
    }

    public void setApps(AppsConfig apps) {
        this.apps = apps;
    }

    public Disconnect getDisconnect() {
        return disconnect;
    }

    public void setDisconnect(Disconnect disconnect) {
        this.disconnect = disconnect;
    }

    public MaintenanceData getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(MaintenanceData maintenance) {
        this.maintenance = maintenance;
    }

    public PushNew getPush() {
        return push;
    }

    public void setPush(PushNew push) {
        this.push = push;
    }

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock) {
        this.lock = lock;
    }

    public SpeedTest getSpeedTest() {
        return speedTest;
    }

    public void setSpeedTest(SpeedTest speedTest) {
        this.speedTest = speedTest;
    }

    public Remote getRemote() {
        return remote;
    }

    public void setRemote(Remote remote) {
        this.remote = remote;
    }

    public Property getNotifications() {
        return notifications;
    }

    public void setNotifications(Property notifications) {
        this.notifications = notifications;
    }

    public AppsPersistentData getPersistentUpdate() {
        return persistentUpdate;
    }

    public void setPersistentUpdate(AppsPersistentData persistentUpdate) {
        this.persistentUpdate = persistentUpdate;
    }

    @Override
    public String toString() {
        // Gson walks the fields reflectively, so nested sections appear as JSON objects whether or
        // not they override toString.
        return GsonInstance.getInstance().getGson().toJson(this);
    }

    public Handshake getHandshake() {
        return handshake;
    }

    public void setHandshake(Handshake handshake) {
        this.handshake = handshake;
    }

    public List<Permission> getAppPermissions() {
        return appPermissions;
    }

    public void setAppPermissions(List<Permission> appPermissions) {
        this.appPermissions = appPermissions;
    }

    public List<WifiConfig> getDefaultNetworks() {
        return defaultNetworks;
    }

    public void setDefaultNetworks(List<WifiConfig> defaultNetworks) {
        this.defaultNetworks = defaultNetworks;
    }
}
