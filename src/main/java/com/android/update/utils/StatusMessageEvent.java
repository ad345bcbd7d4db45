/*
 * Carries a status update from the OTA service, with a status code, a progress value, an isAb
 * flag, an updateAbStatus and a Rom. Each constructor fills a different subset, and the others
 * keep their defaults until a setter changes them.
 */
package com.android.update.utils;

import com.brimevia.services.newapiretrofit.models.Rom;

public class StatusMessageEvent {

    private int otaServiceStatus;
    private int progressStatus;


    private boolean isAb;


    /**
     * Defaults to -1 until setUpdateAbStatus is called, unlike the other int fields, which start
     * at 0.
     */
    private int updateAbStatus=-1;

    public Rom getRom() {
        return rom;
    }

    public void setRom(Rom rom) {
        this.rom = rom;
    }

    private Rom rom;

    public boolean isAb() {
        return isAb;
    }

    public void setAb(boolean ab) {
        isAb = ab;
    }

    public StatusMessageEvent(int status) {

        otaServiceStatus = status;
        // Progress is set to 0 here, and isAb stays false and rom stays null.
        progressStatus = 0;


    }

    public StatusMessageEvent(int status, int progress) {

        otaServiceStatus = status;
        progressStatus = progress;

    }

    public StatusMessageEvent(int status, int progress, boolean ab) {

        otaServiceStatus = status;
        progressStatus = progress;
        isAb = ab;
    }


    /**
     * With this form, progressStatus stays 0 and isAb stays false.
     */
    public StatusMessageEvent(int status, Rom rom) {
        otaServiceStatus = status;
        this.rom = rom;
    }

    public int getOtaServiceStatus() {
        return otaServiceStatus;
    }

    public void setProgressStatus(int progress) {

        progressStatus = progress;

    }

    public int getProgressStatus() {

        return progressStatus;

    }

    public void setOtaServiceStatus(int otaServiceStatus) {
        this.otaServiceStatus = otaServiceStatus;
    }

    public int getUpdateAbStatus() {
        return updateAbStatus;
    }

    public void setUpdateAbStatus(int updateAbStatus) {
        this.updateAbStatus = updateAbStatus;
    }
}
