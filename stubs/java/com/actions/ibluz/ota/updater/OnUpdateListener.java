/*
 * Stand-in for com.actions.ibluz.ota.updater.OnUpdateListener of the Actions chip's OTA SDK (a
 * vendor library that is not served). Error codes: 1 firmware too large, 2 firmware mismatch,
 * 3 illegal version name, 4 part checksum failed, 153 unknown.
 */
package com.actions.ibluz.ota.updater;

public interface OnUpdateListener {
    void onUpdateProgress(int current, int max);

    void onUpdateError(int errorCode);

    void onUpdateComplete();
}
