package com.brimevia.wbcotalibrary.aidl;

import android.os.Bundle;

interface IBundleCallbackTest {
    void onOTAResult(in Bundle result);
    void onOTAError(String errorMessage, int errorCode);
}
