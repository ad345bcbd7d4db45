package com.brimevia.wbcotalibrary.aidl;

import com.brimevia.wbcotalibrary.aidl.IBundleCallbackTest;
import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;

interface IWBCOTABundleService {
    void checkOTAUpdate(IBundleCallbackTest callback);
    void registerRom(String buildNumber, String path);
    void getOTAByCascadeId(String cascadeId, IBundleCallbackTest callback);
    void submitErrorinfo(int errorType, String info);
    void getConfigurations(IResponseConfigsCallback callback);
}
