package com.android.update.device;

import android.os.Bundle;
import android.os.RemoteException;

import com.brimevia.wbcotalibrary.aidl.IBundleCallbackTest;
import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device control app's OTAOperationsService: it answers with the configuration,
 * the ROM offer (JSON) or the error it was given, and records the ROMs registered and the errors
 * submitted to it.
 */
public class DeviceControlService extends IWBCOTABundleService.Stub {

    public boolean otaEnabled = true;
    public int interval = 60;
    public boolean allowLocal;

    /** The ROM offer that checkOTAUpdate answers; null answers that there is none. */
    public String romJson;
    /** When set, checkOTAUpdate answers with this error instead. */
    public String errorMessage;
    public int errorCode;
    /** ROM offers by cascade id, for getOTAByCascadeId. */
    public final Map<String, String> cascadeRoms = new HashMap<>();

    /** How many OTA checks the app asked for. */
    public int checks;
    public final List<String> cascadeRequests = new ArrayList<>();
    public final List<String> registeredRoms = new ArrayList<>();
    public final List<String> submittedErrors = new ArrayList<>();

    @Override
    public void checkOTAUpdate(IBundleCallbackTest callback) throws RemoteException {
        checks++;
        answer(callback, romJson);
    }

    @Override
    public void getOTAByCascadeId(String cascadeId, IBundleCallbackTest callback) throws RemoteException {
        cascadeRequests.add(cascadeId);
        answer(callback, cascadeRoms.get(cascadeId));
    }

    private void answer(IBundleCallbackTest callback, String json) throws RemoteException {
        if (errorMessage != null) {
            callback.onOTAError(errorMessage, errorCode);
        } else if (json == null) {
            callback.onOTAResult(null);
        } else {
            Bundle result = new Bundle();
            result.putString("JSON_RESPONSE", json);
            callback.onOTAResult(result);
        }
    }

    @Override
    public void registerRom(String buildNumber, String path) {
        registeredRoms.add(buildNumber + " " + path);
    }

    @Override
    public void submitErrorinfo(int errorType, String info) {
        submittedErrors.add(errorType + ": " + info);
    }

    @Override
    public void getConfigurations(IResponseConfigsCallback callback) throws RemoteException {
        callback.onConfigsResult(otaEnabled, interval, allowLocal);
    }
}
