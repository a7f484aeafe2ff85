/*
 * Covers the start and stop of a scan, each device found, state changes, raw bytes received and a
 * device test hook. Every method is a no-op by default, so calling super never has side effects.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

/**
 * Events of the Bluetooth manager. A class with empty bodies, so a listener overrides only what it
 * needs and may call super.
 */
public class DeviceListener {

    public void onStartScan() {
    }

    public void onStopScan() {
    }

    public void onFound(BaseDevice device) {
    }

    /**
     * @param device may be null
     */
    public void onStateChanged(BaseDevice device) {
    }

    public void onDataReceived(byte[] data) {
    }

    public void onDeviceTest() {
    }
}
