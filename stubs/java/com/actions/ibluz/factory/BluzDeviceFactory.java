/*
 * Stand-in for com.actions.ibluz.factory.BluzDeviceFactory of the Actions chip's Bluetooth SDK (a
 * vendor library that is not served). It hands out a device that links over an RFCOMM socket on
 * the UUID set with setUUID.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluzDeviceFactory {
    private static UUID uuid;

    public static void setUUID(UUID serviceUuid) {
        uuid = serviceUuid;
    }

    public static IBluzDevice getDevice(Context context) {
        return new SocketBluzDevice(uuid);
    }

    private static class SocketBluzDevice implements IBluzDevice {
        private static final String TAG = "BluzDevice";
        private final UUID serviceUuid;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private OnConnectionListener connectionListener;
        private OnFrameListener frameListener;
        private volatile BluetoothSocket socket;
        private volatile OutputStream output;

        SocketBluzDevice(UUID serviceUuid) {
            this.serviceUuid = serviceUuid;
        }

        @Override
        public void setOnConnectionListener(OnConnectionListener listener) {
            connectionListener = listener;
        }

        @Override
        public void setOnFrameListener(OnFrameListener listener) {
            frameListener = listener;
        }

        @Override
        public void connect(final BluetoothDevice device) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothSocket linkSocket = null;
                    try {
                        linkSocket = device.createRfcommSocketToServiceRecord(serviceUuid);
                        linkSocket.connect();
                        DataInputStream input = new DataInputStream(linkSocket.getInputStream());
                        output = linkSocket.getOutputStream();
                        socket = linkSocket;
                        Log.i(TAG, "connected to " + device.getAddress());
                        post(true, device);
                        while (true) {
                            int type = input.readUnsignedByte();
                            int length = input.readUnsignedByte() | (input.readUnsignedByte() << 8);
                            final byte[] payload = new byte[length];
                            input.readFully(payload);
                            final int frameType = type;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (frameListener != null) frameListener.onFrame(frameType, payload);
                                }
                            });
                        }
                    } catch (IOException e) {
                        Log.i(TAG, "link ended: " + e.getMessage());
                    }
                    close(linkSocket);
                    post(false, device);
                }
            }, "BluzDevice-link").start();
        }

        @Override
        public synchronized boolean send(int type, byte[] payload) {
            OutputStream out = output;
            if (out == null) return false;
            byte[] frame = new byte[payload.length + 3];
            frame[0] = (byte) type;
            frame[1] = (byte) payload.length;
            frame[2] = (byte) (payload.length >> 8);
            System.arraycopy(payload, 0, frame, 3, payload.length);
            try {
                out.write(frame);
                out.flush();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "send failed: " + e.getMessage());
                return false;
            }
        }

        private void close(BluetoothSocket linkSocket) {
            if (linkSocket == null) return;
            if (socket == linkSocket) {
                socket = null;
                output = null;
            }
            try {
                linkSocket.close();
            } catch (IOException ignored) {
            }
        }

        private void post(final boolean connected, final BluetoothDevice device) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectionListener == null) return;
                    if (connected) {
                        connectionListener.onConnected(device);
                    } else {
                        connectionListener.onDisconnected(device);
                    }
                }
            });
        }
    }
}
