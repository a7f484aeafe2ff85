/*
 * Manages a classic Bluetooth serial link on top of LPAVSBTManager, covering discovery,
 * connecting, writing and splitting incoming data into packets. startScan registers scanReceiver,
 * which reports bonded and discovered devices to the listeners and unregisters itself once
 * discovery really ends. connect runs one BtActionTask that opens the socket of the chosen
 * SppDevice, and the connecting flag and connectTask keep a second attempt from starting
 * meanwhile. Incoming buffers reach enqueueData and queue in pendingData, where a pool thread
 * takes them one at a time. Each buffer is either passed whole to the listeners or cut into
 * packets that are posted through handler to handleReceivedData.
 */
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpListener;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SppManager extends LPAVSBTManager {
    public static final String TAG = SppManager.class.getSimpleName() + " : ";
    /**
     * Set by connect and by the task itself, and cleared in onPostExecute or onCancelled, so a
     * connect call while it is true does nothing.
     */
    private boolean connecting;

    public SppManager(Context context, HfpListener hfpListener) {
        super(context, hfpListener);
    }

    @Override
    public void startScan() {
        // Any running discovery is cancelled first, so each call restarts discovery instead of
        // being ignored.
        if (bluetoothAdapter != null){
            if(bluetoothAdapter.isDiscovering()){
                bluetoothAdapter.cancelDiscovery();
            }
            // The flag stops a second registration of scanReceiver. The discovery-finished branch
            // clears it when it unregisters, so the next scan registers again.
            if (!scanReceiverRegistered) {
                scanReceiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                context.registerReceiver(scanReceiver, intentFilter);
            }
            Log.i("SPP_TAG", "start spp scan");
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public void stopScan() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
    }

    @Override
    public void sendData(byte [] data) {
        // The write runs on a pool thread, so the caller never blocks on the socket. The write
        // result is only logged and is not returned to the caller.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                boolean sendDataResult = writeBytes(data, 0, false);
                Log.e("SPP_TAG", "write data: " + Arrays.toString(data));
                Log.e("SPP_TAG", "sendDataResult === " + sendDataResult);
            }
        });
    }

    @Override
    public void connect(BaseDevice device) {
        // Returns without notice when the adapter is missing, Bluetooth is not enabled or no
        // device is given.
        if (bluetoothAdapter == null || !isBleEnable() || device == null) {
            return;
        }
        if (!device.isIdle()) {
            return;
        }
        Log.i("SPP_TAG", "start spp connect");
        // onPostExecute and onCancelled null connectTask, so each attempt after a finished one
        // gets a fresh task. An AsyncTask can execute only once.
        if (connectTask == null || connectTask.isCancelled()) {
            connectTask = new BtActionTask();
        }
        // A connect while the current task is still running leaves the device and the task as they are.
        if (!connecting) {
            this.device = device;
            connecting = true;
            disconnectRequested = false;
            invalidDevice = false;
            connectTask.execute();
        }
    }

    @Override
    public void disconnect() {
        // disconnectRequested is set before the socket closes. connect resets it to false.
        if (device != null && device instanceof SppDevice) {
            disconnectRequested = true;
            ((SppDevice) device).closeSocket();
        }
    }

    /**
     * Handed to connectSocket by every connect task.
     */
    private boolean pairingRequired;
    /**
     * Synchronized because enqueueData adds from the caller's thread while processPendingData
     * removes on the check thread.
     */
    private List<byte []> pendingData = Collections.synchronizedList(new ArrayList<byte []>());
    private boolean scanReceiverRegistered;
    private BtActionTask connectTask;


    /**
     * Runs one socket connect off the main thread. Its completion callbacks run on the main thread
     * and reopen the manager for the next connect.
     */
    private class BtActionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            connecting = true;
            // Discovery is stopped so that it is not running while the socket connects.
            stopScan();
            if (device != null && device instanceof SppDevice) {
                Log.i("SPP_TAG", "spp connecting");
                ((SppDevice) device).connectSocket(pairingRequired);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            connecting = false;
            connectTask = null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            connecting = false;
            connectTask = null;
        }
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action:" + action);
            switch (action) {
                // Every bonded device is reported as found when discovery starts, whether or not
                // it is in range, and each listener gets its own SppDevice instance.
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    for (DeviceListener listener : listeners) {
                        listener.onStartScan();
                    }
                    if(bluetoothAdapter != null) {
                        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                        if (bondedDevices != null && !bondedDevices.isEmpty()) {
                            for (BluetoothDevice bondedDevice : bondedDevices) {
                                for (DeviceListener listener : listeners) {
                                    listener.onFound(new SppDevice(SppManager.this, bondedDevice));
                                }
                            }
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    for (DeviceListener listener : listeners) {
                        // Discovered devices without a name are skipped.
                        if (device != null && !TextUtils.isEmpty(device.getName())) {
                            listener.onFound(new SppDevice(SppManager.this, device));
                        }
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // The end of a discovery that startScan cancelled comes while the next one runs.
                    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                        break;
                    }
                    // Reached only when no discovery is running, so the receiver stays registered
                    // across the restart done by startScan.
                    if (scanReceiverRegistered) {
                        scanReceiverRegistered = false;
                        SppManager.this.context.unregisterReceiver(scanReceiver);
                    }
                    for (DeviceListener listener : listeners) {
                        listener.onStopScan();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    void releaseDevice(SppDevice device) {
        if (device != null) {
            device.release();
        }
    }

    /**
     * Buffers shorter than two bytes are dropped because processPendingData reads the first two
     * bytes as a marker.
     */
    void enqueueData(byte[] data) {
        if (data == null || data.length < 2) return;
        pendingData.add(data);
        processPendingData();
    }

    /**
     * Each run removes one buffer and, in finally, schedules the next run, so the queue drains one
     * entry per task until it is empty. A run that finds the queue empty schedules nothing.
     */
    private void processPendingData() {
        ThreadPoolUtil.getInstance().getCheckSppDataThread().execute(new Runnable() {
            @Override
            public void run() {
                if(!pendingData.isEmpty()) {
                    try {
                        byte[] buffer = pendingData.remove(0);
                        if (buffer == null || buffer.length == 0) {
                            return;
                        }
                        // A buffer starting with 0xFF 0xFF goes to the listeners as it is, without
                        // being split.
                        if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFF) {
                            for (DeviceListener listener : listeners) {
                                listener.onDataReceived(buffer);
                            }
                        }else {
                            int index = 0;
                            Log.i("SPP_TAG", TAG + "spp接收到的数据 === " + Arrays.toString(buffer));
                            // Each packet carries a little-endian payload length at offset 2, plus a 4-byte header
                            while ((toUnsigned(buffer[index + 2]) + toUnsigned(buffer[index + 3]) * 256 + 4) != buffer.length - index) {
                                // A declared size that runs past the end of the buffer cannot be a
                                // whole packet, so the rest of this buffer is dropped. The finally
                                // block still moves on to the next entry.
                                if((toUnsigned(buffer[index + 2]) + toUnsigned(buffer[index + 3]) * 256 + 4) > buffer.length - index){
                                    Log.e("AVS_TAG", "error data");
                                    return;
                                }
                                dispatchPacket(buffer, index);
                                // Moves to the next packet's header using the same size that the
                                // loop check used.
                                index = index + toUnsigned(buffer[index + 2]) + toUnsigned(buffer[index + 3]) * 256 + 4;
                            }
                            // Dispatches the final packet, whose declared size exactly fills the
                            // rest of the buffer.
                            dispatchPacket(buffer, index);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        processPendingData();
                    }
                }
            }
        });
    }

    /**
     * The packet size is read again from the header at offset, and the packet is copied out on the
     * handler's thread. A failure in the handling is caught there, so later packets still post.
     */
    private void dispatchPacket(byte[] buffer, int offset) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    handleReceivedData("SPP", Arrays.copyOfRange(buffer, offset, offset + toUnsigned(buffer[offset + 2]) + toUnsigned(buffer[offset + 3]) * 256 + 4));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes through the current SppDevice, passing start and requestMaxMtu unchanged. Returns
     * false when there is no current device or it is not an SppDevice.
     */
    public boolean writeBytes(byte[] bytes, int start, boolean requestMaxMtu) {
        if (device != null && device instanceof SppDevice) {
            return ((SppDevice)device).write(bytes, start, requestMaxMtu);
        } else {
            return false;
        }
    }

}
