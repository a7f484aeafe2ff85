/*
 * Stand-in for com.actions.ibluz.ota.updater.OnCheckFirmwareListener of the Actions chip's OTA SDK
 * (a vendor library that is not served).
 */
package com.actions.ibluz.ota.updater;

public interface OnCheckFirmwareListener {
    void onCheckFWVersionSuccess(String firmwareVersion, String moduleNum);

    void onCheckFWVersionError(int errorCode);
}
