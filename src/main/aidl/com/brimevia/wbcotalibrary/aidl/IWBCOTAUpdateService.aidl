package com.brimevia.wbcotalibrary.aidl;

interface IWBCOTAUpdateService {
    void checkOTAUpdate();
    void startlocalUpdate(String pathFile, boolean wipeData);
    void resetABInstallation();
    void startInstallation(boolean wipeData, String path);
}
