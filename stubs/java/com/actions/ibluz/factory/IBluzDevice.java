/*
 * Stand-in for com.actions.ibluz.factory.IBluzDevice of the Actions chip's Bluetooth SDK (a vendor
 * library that is not served). Only the members ActionOtaManager and the stand-in BluzManager use.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

/**
 * The RFCOMM link to the headset. Frames on the link are [type, lenLo, lenHi, payload].
 */
public interface IBluzDevice {

    void setOnConnectionListener(OnConnectionListener listener);

    /** Opens the link; the listener hears onConnected, or onDisconnected when it fails or ends. */
    void connect(BluetoothDevice device);

    /** Sends one frame; false when the link is not open. */
    boolean send(int type, byte[] payload);

    /** Receives the frames the headset sends, on the main looper. */
    void setOnFrameListener(OnFrameListener listener);

    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    interface OnFrameListener {
        void onFrame(int type, byte[] payload);
    }
}
