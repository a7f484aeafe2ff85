/*
 * Ties a BluetoothDevice to the BleManager that drives its GATT link; it adds nothing to
 * BaseDevice beyond requiring that manager type.
 */
package com.zentalia.lpvr.blelib.ble;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

/**
 * A device reached over BLE GATT. The link itself is driven by BleManager; state changes reach it
 * through BaseDevice.setConnectionState.
 */
public class BleDevice extends BaseDevice {

    public BleDevice(@NonNull BluetoothDevice bluetoothDevice, @NonNull BleManager manager) {
        super(bluetoothDevice, manager);
    }
}
