/*
 * Stand-in for com.actions.ibluz.manager.BluzManager of the Actions chip's Bluetooth SDK (a vendor
 * library that is not served). It talks to the headset over an open IBluzDevice link: frame type 1
 * carries custom data both ways, 2 the system time (seconds, 4 bytes LE), 3 the foreground flag.
 */
package com.actions.ibluz.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.factory.IBluzDevice;

public class BluzManager {
    static final int FRAME_CUSTOM = 1;
    static final int FRAME_TIME = 2;
    static final int FRAME_FOREGROUND = 3;

    private IBluzDevice device;
    private BluzManagerData.OnCustomDataListener customDataListener;

    public BluzManager(Context context, IBluzDevice device, final BluzManagerData.OnManagerReadyListener readyListener) {
        this.device = device;
        device.setOnFrameListener(new IBluzDevice.OnFrameListener() {
            @Override
            public void onFrame(int type, byte[] payload) {
                if (type == FRAME_CUSTOM && customDataListener != null) {
                    customDataListener.onReady(payload);
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (readyListener != null) readyListener.onReady();
            }
        });
    }

    public void setSystemTime() {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        send(FRAME_TIME, new byte[]{(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)});
    }

    public void setForeground(boolean foreground) {
        send(FRAME_FOREGROUND, new byte[]{(byte) (foreground ? 1 : 0)});
    }

    public void setOnCustomDataListener(BluzManagerData.OnCustomDataListener listener) {
        customDataListener = listener;
    }

    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
        // The SDK's mode-change notices; no headset played here sends them.
    }

    public void sendCustomData(byte[] data) {
        send(FRAME_CUSTOM, data);
    }

    public void release() {
        if (device != null) {
            device.setOnFrameListener(null);
            device = null;
        }
        customDataListener = null;
    }

    private void send(int type, byte[] payload) {
        if (device != null) device.send(type, payload);
    }
}
