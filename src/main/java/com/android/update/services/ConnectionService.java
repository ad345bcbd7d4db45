/*
 * Fetches OTA configurations from a remote AIDL service in the device-control package and acts on
 * the reply. A start either binds first, with the request made later in onServiceConnected, or
 * calls the remote service directly when already bound. The reply comes back through a callback
 * and is posted on EventBus. This service receives it on a background thread, schedules the
 * periodic OTA from it, then stops itself. Its state is spread across callbacks: static isBound
 * and receivedAction connect onStartCommand to the connection callbacks.
 */
package com.android.update.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.update.R;
import com.android.update.utils.ConnectionMessageEvent;
import com.android.update.utils.Utils;
import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectionService extends Service {

    private static final String TAG = "ConnectionService";

    public static final String ACTION_OTA = "com.wbc.ACTION_OTA";
    public static final String ACTION_GET_CONFIGS = "com.weupdate.ACTION_GET_CONFIGS";

    /**
     * Static, so it outlives a single instance of the service; set on connect and cleared on
     * disconnect or in onDestroy.
     */
    private static boolean isBound = false;

    /**
     * Holds the last start action so onServiceConnected, which runs after binding finishes, knows
     * whether to request configs; a null intent leaves the previous value.
     */
    private String receivedAction;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "on create...");

        //register eventbus
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        if(intent != null){
            receivedAction = intent.getAction();
        }

        if(!isBound){
            bindService();
        }else{
            // Only ACTION_GET_CONFIGS triggers a remote request; other actions do nothing once
            // bound.
            if(intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_GET_CONFIGS)){
                Log.i(TAG, "Service is bound, getting configs...");
                try {
                    iRemoteService.getConfigurations(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Runs on an EventBus background thread; stopping here leads to onDestroy, which unbinds.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ConnectionMessageEvent event) {
        event.scheduleOTAPeriodic();

        //stop service
        stopSelf();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service is connected Thread: " + Thread.currentThread().getName());
            iRemoteService = IWBCOTABundleService.Stub.asInterface(service);
            // Set before the request so later starts skip binding and call the remote service
            // directly.
            isBound = true;
            if(receivedAction != null && receivedAction.equals(ACTION_GET_CONFIGS)){
                try {
                    iRemoteService.getConfigurations(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service is disconnected");
            iRemoteService = null;
            // Cleared so the next start binds again.
            isBound = false;
        }
    };

    IWBCOTABundleService iRemoteService;
    /**
     * Of its callbacks, only onConfigsResult acts; the other three are left empty.
     */
    private IResponseConfigsCallback mCallback = new IResponseConfigsCallback.Stub() {
        @Override
        public void onResult(boolean b, int i, boolean b1, boolean b2, boolean b3, boolean b4) throws RemoteException {

        }

        @Override
        public void onConfigsResult(boolean success, int maintenanceTime, boolean allowLocal) throws RemoteException {
            // Hands the result from the remote callback's thread to onMessageEvent through
            // EventBus.
            EventBus.getDefault().post(new ConnectionMessageEvent(success, maintenanceTime, allowLocal));
        }

        @Override
        public void onConfigsResultSchedule(boolean b, int i, boolean b1, boolean b2) throws RemoteException {

        }

        @Override
        public void onResultMaintenance(boolean b, int i, boolean b1, boolean b2, boolean b3, String s, String s2) throws RemoteException {

        }

    };

    private void bindService(){
        Log.i(TAG, "Binding to OTA Operations service..." + Thread.currentThread().getName());
        // Builds an explicit intent: package from a string resource, class from
        // Utils.BOX_CONTROL_SER, action ACTION_OTA.
        final String CONTROL_PKG_NAME = getApplicationContext().getString(R.string.device_control_package);
         ComponentName componentName = new ComponentName(
                CONTROL_PKG_NAME, Utils.BOX_CONTROL_SER);
        Intent intent = new Intent(ACTION_OTA);
        intent.setComponent(componentName);
        // BIND_AUTO_CREATE has the remote service created if it is not already running.
        bindService(
                intent, //Intent
                this.serviceConnection, //ServiceConnection
                Context.BIND_AUTO_CREATE); //int flags
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not registered.
        if(isBound)
        {
            Log.i(TAG, "unbinding OTA Operations service...");
            unbindService(serviceConnection);
            isBound = false;
        }
        serviceConnection = null;
        mCallback = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
