/*
 * Stand-in for com.actions.ibluz.ota.updater.OnSendOtaDataListener of the Actions chip's OTA SDK (a
 * vendor library that is not served): how OTAUpdater hands its messages to the link.
 */
package com.actions.ibluz.ota.updater;

public interface OnSendOtaDataListener {
    void onSend(byte[] bytes);
}
