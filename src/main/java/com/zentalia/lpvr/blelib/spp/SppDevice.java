/*
 * Connects an RFCOMM socket to SPP_UUID. A reader thread then joins each read onto leftover bytes,
 * passes complete frames on and keeps the rest for the next read. write goes straight to the
 * socket's stream, release drops the socket and streams and wakes the reader, and closeSocket
 * leaves teardown to the manager. Every state change is posted, so setConnectionState runs only on
 * the main thread.
 */
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A device reached over an RFCOMM (SPP) socket. A reader thread hands whole packets
 * ([b0 b1 lenLo lenHi payload]) and audio buffers (starting FF FF) to SppManager.enqueueData.
 * State changes run on the main looper, like BleManager's.
 */
public class SppDevice extends BaseDevice {
    private final SppManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread readThread;

    public SppDevice(@NonNull SppManager manager, @NonNull BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice, manager);
        this.manager = manager;
    }

    public void connectSocket(boolean pairingRequired) {
        // connect() blocks the calling thread until the link is up or fails. A failure closes the
        // new socket and posts STATE_IDLE.
        postState(STATE_CONNECTING);
        BluetoothSocket newSocket = null;
        try {
            newSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(BtConfig.SPP_UUID);
            newSocket.connect();
            inputStream = newSocket.getInputStream();
            outputStream = newSocket.getOutputStream();
            // socket is assigned last, so a failed connect never stores the new socket.
            socket = newSocket;
        } catch (IOException e) {
            Log.e("SPP_TAG", "spp connect failed: " + e.getMessage());
            if (newSocket != null) {
                try {
                    newSocket.close();
                } catch (IOException ignored) {
                }
            }
            postState(STATE_IDLE);
            return;
        }
        Log.i("SPP_TAG", "spp connected");
        postState(STATE_CONNECTED);
        // The reader keeps its own socket and stream, so a later connect that replaces the fields
        // does not redirect it.
        final BluetoothSocket linkSocket = socket;
        final InputStream in = inputStream;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                byte[] pending = new byte[0];
                try {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        byte[] joined = Arrays.copyOf(pending, pending.length + count);
                        System.arraycopy(buffer, 0, joined, pending.length, count);
                        int used = enqueueWhole(joined);
                        // Unused bytes carry over. For example, 10 bytes holding one 6-byte frame
                        // and 4 bytes of a longer next frame leave those 4 pending.
                        pending = Arrays.copyOfRange(joined, used, joined.length);
                    }
                } catch (IOException e) {
                    Log.i("SPP_TAG", "spp link ended: " + e.getMessage());
                }
                // A link replaced by a newer connect is left to that connect.
                if (socket == linkSocket || socket == null) {
                    release();
                    postState(STATE_IDLE);
                }
            }
        }, "SppDevice-reader");
        readThread.start();
    }

    /**
     * Hands the whole packets at the start of data to the manager and returns how many bytes they
     * took; a packet not yet complete waits for the next read. An audio buffer goes on as it is.
     */
    private int enqueueWhole(byte[] data) {
        int index = 0;
        while (data.length - index >= 2) {
            // From an FF FF marker onward, everything goes out as one audio buffer and counts as
            // used, so nothing stays pending.
            if (data[index] == (byte) 0xFF && data[index + 1] == (byte) 0xFF) {
                manager.enqueueData(Arrays.copyOfRange(data, index, data.length));
                return data.length;
            }
            int end = index;
            // Whole frames in a row are batched into one call. Batching stops at an FF FF marker,
            // an incomplete frame, or fewer than 4 bytes left.
            while (data.length - end >= 4 && !(data[end] == (byte) 0xFF && data[end + 1] == (byte) 0xFF)) {
                // Size is the little-endian 16-bit length plus the 4 header bytes. For example, 01
                // 02 05 00 gives 5 + 0 * 256 + 4 = 9.
                int size = (data[end + 2] & 0xFF) + (data[end + 3] & 0xFF) * 256 + 4;
                if (end + size > data.length) {
                    break;
                }
                end += size;
            }
            if (end == index) {
                break;
            }
            manager.enqueueData(Arrays.copyOfRange(data, index, end));
            index = end;
        }
        return index;
    }

    /**
     * synchronized so writes from several threads do not interleave. Sends from start to the
     * array's end and returns false when not connected or when the write throws.
     */
    public synchronized boolean write(byte[] bytes, int start, boolean requestMaxMtu) {
        // RFCOMM frames the stream itself, so a write of any size goes out in one call.
        OutputStream out = outputStream;
        if (out == null) {
            return false;
        }
        try {
            out.write(bytes, start, bytes.length - start);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e("SPP_TAG", "spp write failed: " + e.getMessage());
            return false;
        }
    }

    public void closeSocket() {
        manager.releaseDevice(this);
    }

    public void release() {
        BluetoothSocket oldSocket = socket;
        Thread reader = readThread;
        // Fields are cleared before the close. A reader woken by the close finds socket null,
        // calls release again with nothing left to do, and posts STATE_IDLE.
        socket = null;
        readThread = null;
        inputStream = null;
        outputStream = null;
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Skipped when the reader thread calls release itself at the end of its loop.
        if (reader != null && reader != Thread.currentThread()) {
            // Also ends a read that a closed socket does not wake.
            reader.interrupt();
        }
    }

    private void postState(final int state) {
        // Posting keeps state changes in call order on the main thread, whichever thread raises
        // them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setConnectionState(state);
            }
        });
    }
}
