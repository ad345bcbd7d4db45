package com.brimevia.wbcotalibrary.aidl;

interface IResponseConfigsCallback {
    void onResult(boolean success, int interval, boolean allowLocal, boolean b2, boolean b3, boolean b4);
    void onConfigsResult(boolean success, int maintenanceTime, boolean allowLocal);
    void onConfigsResultSchedule(boolean success, int interval, boolean allowLocal, boolean b2);
    void onResultMaintenance(boolean success, int interval, boolean b1, boolean b2, boolean b3, String start, String end);
}
