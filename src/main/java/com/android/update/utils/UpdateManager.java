package com.android.update.utils;

import android.content.Context;
import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

/**
 * Drives update_engine for an A/B update. The payload is applied first without switching slot;
 * once that succeeds the state is SLOT_SWITCH_REQUIRED, and setSwitchSlotOnReboot applies it again
 * (skipping post-install) so that the next boot uses the new slot: then REBOOT_REQUIRED.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";

    private final UpdateEngine mUpdateEngine;
    private final Handler mHandler;
    private final UpdaterState mUpdaterState = new UpdaterState(UpdaterState.IDLE);
    private final UpdateEngineCallback mEngineCallback = new EngineCallback();

    /** False once the slot switch has been asked for, so success then means reboot required. */
    private boolean mManualSwitchSlotRequired = true;
    private UpdateConfig mLastConfig;

    private IntConsumer mOnStateChangeCallback;
    private IntConsumer mOnEngineStatusUpdateCallback;
    private IntConsumer mOnEngineCompleteCallback;
    private DoubleConsumer mOnProgressUpdateCallback;

    /**
     * handler is where the engine's callbacks run; null runs them on a binder thread.
     */
    public UpdateManager(UpdateEngine updateEngine, Handler handler) {
        mUpdateEngine = updateEngine;
        mHandler = handler;
    }

    public void bind() {
        mUpdateEngine.bind(mEngineCallback, mHandler);
    }

    public void unbind() {
        mUpdateEngine.unbind();
    }

    public void setOnStateChangeCallback(IntConsumer callback) {
        mOnStateChangeCallback = callback;
    }

    public void setOnEngineStatusUpdateCallback(IntConsumer callback) {
        mOnEngineStatusUpdateCallback = callback;
    }

    public void setOnEngineCompleteCallback(IntConsumer callback) {
        mOnEngineCompleteCallback = callback;
    }

    /**
     * The progress is a fraction, 0 to 1.
     */
    public void setOnProgressUpdateCallback(DoubleConsumer callback) {
        mOnProgressUpdateCallback = callback;
    }

    public int getUpdaterState() {
        return mUpdaterState.get();
    }

    public String getUpdaterStateText() {
        return UpdaterState.getStateText(mUpdaterState.get());
    }

    public String getUpdaterStateText(int state) {
        return UpdaterState.getStateText(state);
    }

    /**
     * Hands the payload to the engine without switching slot on reboot.
     */
    public synchronized void applyUpdate(Context context, UpdateConfig config)
            throws UpdaterState.InvalidTransitionException {
        setUpdaterState(UpdaterState.RUNNING);
        mLastConfig = config;
        mManualSwitchSlotRequired = true;
        Log.i(TAG, "Applying " + config.getName());
        applyPayload(config.getPayload(), UpdateEngineProperties.PROPERTY_DISABLE_SWITCH_SLOT_ON_REBOOT);
    }

    /**
     * Applies the last payload again so that the device boots into the new slot; post-install
     * already ran the first time.
     */
    public synchronized void setSwitchSlotOnReboot() {
        if (mLastConfig == null) {
            Log.e(TAG, "No update was applied, cannot switch slot");
            return;
        }
        try {
            setUpdaterState(UpdaterState.RUNNING);
        } catch (UpdaterState.InvalidTransitionException e) {
            Log.e(TAG, "Cannot switch slot: " + e.getMessage());
            return;
        }
        mManualSwitchSlotRequired = false;
        applyPayload(mLastConfig.getPayload(), UpdateEngineProperties.PROPERTY_SKIP_POST_INSTALL);
    }

    public synchronized void resetUpdate() throws UpdaterState.InvalidTransitionException {
        mUpdateEngine.resetStatus();
        setUpdaterState(UpdaterState.IDLE);
    }

    public synchronized void cancelRunningUpdate() throws UpdaterState.InvalidTransitionException {
        mUpdateEngine.cancel();
        setUpdaterState(UpdaterState.IDLE);
    }

    private void applyPayload(PayloadSpec spec, String extraProperty) {
        List<String> properties = new ArrayList<>(spec.getProperties());
        properties.add(extraProperty);
        try {
            mUpdateEngine.applyPayload(spec.getUrl(), spec.getOffset(), spec.getSize(),
                    properties.toArray(new String[0]));
        } catch (Exception e) {
            Log.e(TAG, "update_engine refused the payload", e);
            setUpdaterStateSilent(UpdaterState.ERROR);
        }
    }

    private void setUpdaterState(int newState) throws UpdaterState.InvalidTransitionException {
        int oldState = mUpdaterState.get();
        mUpdaterState.set(newState);
        if (oldState != newState && mOnStateChangeCallback != null) {
            mOnStateChangeCallback.accept(newState);
        }
    }

    private void setUpdaterStateSilent(int newState) {
        try {
            setUpdaterState(newState);
        } catch (UpdaterState.InvalidTransitionException e) {
            Log.e(TAG, "Failed to set updater state", e);
        }
    }

    private void onStatusUpdate(int status, float percent) {
        if (mOnEngineStatusUpdateCallback != null) {
            mOnEngineStatusUpdateCallback.accept(status);
        }
        if (mOnProgressUpdateCallback != null
                && (status == UpdateEngine.UpdateStatusConstants.DOWNLOADING
                || status == UpdateEngine.UpdateStatusConstants.FINALIZING)) {
            mOnProgressUpdateCallback.accept(percent);
        }
    }

    /**
     * The state moves first, so the completion callback sees the result, for example an ERROR
     * that it resets.
     */
    private void onPayloadApplicationComplete(int errorCode) {
        synchronized (this) {
            if (UpdateEngineErrorCodes.isUpdateSucceeded(errorCode)) {
                setUpdaterStateSilent(mManualSwitchSlotRequired
                        ? UpdaterState.SLOT_SWITCH_REQUIRED : UpdaterState.REBOOT_REQUIRED);
            } else {
                setUpdaterStateSilent(UpdaterState.ERROR);
            }
        }
        if (mOnEngineCompleteCallback != null) {
            mOnEngineCompleteCallback.accept(errorCode);
        }
    }

    private class EngineCallback extends UpdateEngineCallback {
        @Override
        public void onStatusUpdate(int status, float percent) {
            UpdateManager.this.onStatusUpdate(status, percent);
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            UpdateManager.this.onPayloadApplicationComplete(errorCode);
        }
    }
}
