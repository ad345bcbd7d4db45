/*
 * Holds one error report from the OTA service. It has a status code and either a text message with
 * an error code or an int resource reference, plus an isAb flag. Fields that the chosen
 * constructor does not set keep Java defaults (0, null, false) until a setter fills them.
 */
package com.android.update.utils;

public class ErrorMessageEvent {

    private int errorCode;
    private int otaServiceStatus;
    private String errorMessage;
    private int errorResource;
    private boolean isAb;

    public int getErrorResource() {
        return errorResource;
    }

    public void setErrorResource(int errorResource) {
        this.errorResource = errorResource;
    }

    public boolean isAb() {
        return isAb;
    }

    public void setAb(boolean ab) {
        isAb = ab;
    }

    /**
     * With this form, errorResource stays 0 and isAb stays false.
     */
    public ErrorMessageEvent(int status, String message, int code) {

        otaServiceStatus = status;
        errorMessage = message;
        errorCode = code;
    }

    /**
     * With this form, errorMessage stays null and errorCode stays 0.
     */
    public ErrorMessageEvent(int status, int errorRes) {

        otaServiceStatus = status;
        errorResource = errorRes;
    }

    public int getOtaServiceStatus() {
        return otaServiceStatus;
    }

    public void setOtaServiceStatus(int otaServiceStatus) {
        this.otaServiceStatus = otaServiceStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

}
