/*
 * Wraps a BluetoothDevice with a connection state plus cached name, address and alias, and reports
 * state changes to an LPAVSBTManager. The constructor copies name and address from the device
 * once, so setName and setAddress change only these cached copies. setConnectionState is the only
 * writer of the state after construction. The is* queries and getConnectionState all read that
 * same field.
 */
package com.zentalia.lpvr.lpvrbean;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

public class BaseDevice {
    /**
     * The is* helpers compare against these three values, so any other int stored via
     * setConnectionState makes all three return false.
     */
    public static final int STATE_IDLE = 0x0A01;
    public static final int STATE_CONNECTING = 0x0A02;
    public static final int STATE_CONNECTED = 0x0A03;

    protected   BluetoothDevice mBluetoothDevice;

    /**
     * Starts idle, so a new device reports isIdle true until setConnectionState is called.
     */
    private int mConnectionState = STATE_IDLE;

    protected LPAVSBTManager mLPAVSBTManager;

    /**
     * getName and getAddress are called on bluetoothDevice right away, so it must not be null
     * here.
     */
    public BaseDevice(@NonNull BluetoothDevice bluetoothDevice, @NonNull LPAVSBTManager btManager) {
        this.mLPAVSBTManager = btManager;
        this.mBluetoothDevice = bluetoothDevice;
        this.mName = bluetoothDevice.getName();
        this.mAddress = bluetoothDevice.getAddress();
    }

    public BluetoothDevice getBluetoothDevice(){
        return mBluetoothDevice;
    }

    public boolean isConnecting() {
        return mConnectionState == STATE_CONNECTING;
    }

    public boolean isConnected(){
        return mConnectionState == STATE_CONNECTED;
    }

    public  boolean isIdle(){
        return mConnectionState == STATE_IDLE;
    }

    private String mName;
    private String mAddress;
    private String mAlias;

    public String getName(){
        return mName;
    }

    public void setName(String name){
        this.mName = name;
    }

    public void setAlias(String alias){
        this.mAlias = alias;
    }

    public String getAlias(){
        return mAlias;
    }

    public void setConnectionState(int connectionState){

        // A call with the current state is ignored. For example, setting STATE_CONNECTED twice
        // notifies the manager only once.
        if (this.mConnectionState != connectionState){
            this.mConnectionState = connectionState;
            // With a null manager the state still updates, but no callback is made. The callback
            // receives the new value, not the old one.
            if (mLPAVSBTManager != null){
                mLPAVSBTManager.onDeviceConnectStateChange(mConnectionState);
            }
        }
    }

    public int getConnectionState(){
        return mConnectionState;
    }

    public String getAddress(){
        return mAddress;
    }

    public void setAddress(String address){
        this.mAddress = address;
    }
}
