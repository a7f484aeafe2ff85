/*
 * Keeps a Bluetooth LE link to one target device, chosen by macAddress. It scans by service UUID,
 * picks the advertiser whose raw advertising bytes contain that address, connects and discovers
 * services, then enables notifications one at a time before marking the device connected. Control
 * runs startScan → BleScanCallback.onScanResult → connect(BaseDevice) → connect(String) →
 * gattCallback.onConnectionStateChange → onServicesDiscovered → requestMtu/onMtuChanged →
 * setupServices → the ENABLED_NOTIFY chain on bleHandler. The GATT callbacks post their work to
 * bleHandler on the main looper, so the callbacks change the notification list, its index and the
 * connection state from that thread. Outgoing bytes go from sendData on a pool thread to writeData
 * and the stored write characteristic, and incoming notifications go to handleReceivedData.
 */
package com.zentalia.lpvr.blelib.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpListener;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager extends LPAVSBTManager {
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Set by setupServices from which entry of BleConfig.getServiceUuids() a discovered service
     * matched: index 0 sets actions, 1 sets bes and 2 sets sbc, and each clears the other two.
     */
    private boolean actions;
    private boolean bes;
    private boolean sbc;
    private boolean filtrate;
    /**
     * Devices reported during the current scan. It is cleared each time startScan really starts a
     * scan, and containsDevice reads it under its own lock. getScanBleDevice returns this same
     * list object.
     */
    private final ArrayList<BaseDevice> scanDevices = new ArrayList<>();
    private String filterKey;
    /**
     * Set only in onServicesDiscovered after a successful discovery. Until a connection reaches
     * that point, writeData, setNotification and disconnect(String) do nothing.
     */
    private BluetoothGatt gatt;
    /**
     * One instance for the whole manager, so stopScan hands the scanner the same callback object
     * that startScan registered.
     */
    private BleScanCallback scanCallback = new BleScanCallback();
    private boolean scanning;
    /**
     * True from each started scan until the connected device has been reported once through
     * onFound, so listeners hear of it at most once per scan.
     */
    private boolean notifyFound;

    /**
     * Notify-capable characteristics queued by setupServices. notifyIndex is the next one the
     * ENABLED_NOTIFY handler will enable. Both are reset before each setupServices run and by
     * disconnect(String).
     */
    private List<BluetoothGattCharacteristic> notifyCharacteristics;
    private int notifyIndex;


    /**
     * Maps a device address to its write characteristic. writeData sends through writeChar
     * instead, so in this class the map is only filled and emptied.
     */
    private Map<String, BluetoothGattCharacteristic> characteristicsByAddress;

    /**
     * The last write-UUID characteristic found by setupServices, and the one writeData sends to.
     */
    private BluetoothGattCharacteristic writeChar;

    public BleManager(@NonNull Context context, HfpListener listener) {
        super(context, listener);
        notifyFound = true;
        notifyCharacteristics = new ArrayList<>();
        notifyIndex = 0;
        characteristicsByAddress = new HashMap<>();
    }

    public void setFiltrate(boolean filtrate) {
        this.filtrate = filtrate;
    }

    public boolean isActions() {
        return actions;
    }

    public boolean isBes() {
        return bes;
    }

    public boolean isSbc() {
        return sbc;
    }

    /**
     * A scan needs Bluetooth on and a non-empty macAddress, since onScanResult matches by that
     * address. From API 23 it also needs fine-location permission and location services switched
     * on; below 23 those two checks are skipped.
     */
    private boolean canScan() {
        boolean result = true;
        if (this.isBleEnable() && !TextUtils.isEmpty(macAddress)) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                } else {
                    //扫描需要判断定位服务是否打开
                    result = checkGPSIsOpen();
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public void startScan() {
        if (this.bluetoothAdapter != null) {
            // Retries itself once a second on bleHandler, with no limit, until every condition in
            // canScan holds.
            if (!this.canScan()) {
                this.bleHandler.postDelayed(new Runnable() {
                    public void run() {
                        BleManager.this.startScan();
                    }
                }, 1000L);
            } else {
                BluetoothLeScanner bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
                // A running scan is stopped first, and the calling thread is blocked for 200 ms
                // before the new scan starts.
                if (this.isScanning()) {
                    this.stopScan();
                    Log.i("Scan ==== ", "Scaning");
                    SystemClock.sleep(200L);
                }

                // No scan starts while a connection is under way or up, which keeps onScanResult
                // from starting a second connect.
                if (!TextUtils.isEmpty(macAddress) && getState() != LpBleState.LP_BLE_STATE_CONNECTING && getState() != LpBleState.LP_BLE_STATE_CONNECTED) {
                    if (this.handler.hasMessages(CONNECT_TIMEOUT)) {
                        this.handler.removeMessages(CONNECT_TIMEOUT);
                    }

                    // Replaces any pending CONNECT_TIMEOUT, so the 60 s window counts from this
                    // scan. The ENABLED_NOTIFY handler removes it once every queued notification
                    // has been enabled.
                    this.handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, 60000L);
                    Log.i("BLE_TAG", "BleManager : StartScan");
                    this.notifyFound = true;
                    this.scanning = true;
                    this.scanDevices.clear();
                    // One filter per service UUID. The scanner reports an advertiser that matches
                    // any of them.
                    List<ScanFilter> filters = new ArrayList<>();
                    for (UUID u : BleConfig.getServiceUuids()) {
                        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(u)).build());
                    }

                    ScanSettings mScanSettings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                    if (null != bluetoothLeScanner) {
                        bluetoothLeScanner.startScan(filters, mScanSettings, this.scanCallback);
                    }
                    // Listeners get onStartScan only when a scan really started, not on the retry
                    // or blocked paths.
                    for (DeviceListener listener : listeners) {
                        listener.onStartScan();
                    }
                }
            }
        }
    }

    public void stopScan() {
        // Does nothing unless a scan is marked running. scanning is cleared before the listeners
        // are told, so a listener calling isScanning sees false.
        if (this.scanning) {
            if (this.bluetoothAdapter != null) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                Log.i("BLE_TAG", "BleManager : StopScan");
                this.scanning = false;
                if (null != bluetoothLeScanner) {
                    bluetoothLeScanner.stopScan(this.scanCallback);
                }
                for (DeviceListener listener : listeners) {
                    listener.onStopScan();
                }

            }
        }
    }

    public List<BaseDevice> getScanBleDevice() {
        return this.scanDevices;
    }

    /**
     * Linear search by address under the list's lock. It returns true at the first entry with the
     * same address and false when the list runs out or device is null. Example: with entries A and
     * B and a device with address B, the second pass matches and the result is true.
     */
    private boolean containsDevice(BluetoothDevice device) {
        boolean found;
        if (device != null) {
            synchronized (this.scanDevices) {
                Iterator<BaseDevice> mIterator = this.scanDevices.iterator();

                BaseDevice mBaseDevice;
                do {
                    if (!mIterator.hasNext()) {
                        return false;
                    }

                    mBaseDevice = mIterator.next();
                } while (!mBaseDevice.getAddress().equals(device.getAddress()));

                found = true;
            }
        } else {
            found = false;
        }

        return found;
    }

    public boolean isScanning() {
        return this.scanning;
    }

    public void sendData(final byte[] data) {
        // The caller does not wait for the write, because it runs on the pool's send thread. Data
        // goes out only when the current device is a BleDevice; otherwise the result stays false
        // and is just logged.
        ThreadPoolUtil.getInstance().getSendData2BleThread().execute(new Runnable() {
            public void run() {
                boolean sendDataResult = false;

                if (device != null && device instanceof BleDevice) {
                    sendDataResult = BleManager.this.writeData(device.getAddress(), data);
                }
                Log.e("BLE_TAG", "write data: " + Arrays.toString(data));
                Log.e("BLE_TAG", "sendDataResult === " + sendDataResult);
                // The task sleeps 20 ms after each write, so writes queued on the same worker are
                // at least that far apart.
                SystemClock.sleep(20L);
            }
        });
    }

    /**
     * Any running scan stops first, and a different connected device is disconnected before
     * switching. disconnectRequested and invalidDevice are cleared for the new target.
     */
    public void connect(BaseDevice bleDevice) {
        if (this.isScanning()) {
            this.stopScan();
        }

        if (bleDevice != null) {
            if (device != null && !device.getAddress().equals(bleDevice.getAddress()) && device.isConnected()) {
                this.disconnect();
            }

            // The scan and GATT callbacks read device, so it is switched before connect(String)
            // starts the attempt they will report on.
            device = bleDevice;
            disconnectRequested = false;
            invalidDevice = false;
            this.connect(bleDevice.getAddress());
        }

    }

    /**
     * disconnectRequested marks this as a requested disconnect, so the link-drop handler does not rescan.
     */
    public void disconnect() {
        if (device != null && device.isConnected()) {
            Log.i("BLE_TAG", "BleManager : disconnect");
            disconnectRequested = true;
            this.disconnect(device.getAddress());
        }

    }

    /**
     * Reached from the disconnect and failed-discovery paths in gattCallback. It does nothing when
     * no handle was ever stored.
     */
    public void close() {
        if (this.gatt != null) {
            this.refreshDeviceCache();
            gatt.close();
        }
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection, so the cached service list is
     * dropped and the next connection discovers services again. Any exception, including the
     * method being absent, is logged and ignored.
     */
    private synchronized void refreshDeviceCache() {
        try {
            Method localMethod = BluetoothGatt.class.getMethod("refresh");
            if (localMethod != null && gatt != null) {
                boolean success = (Boolean) localMethod.invoke(gatt);
                Log.i("BLE_TAG", "refreshDeviceCache, is success:  " + success);
            }
        } catch (Exception e) {
            Log.i("BLE_TAG", "exception occur while refreshing device: " + e.getMessage());
            e.printStackTrace();
        }

    }
    public static final int ENABLED_NOTIFY = 333;
    /**
     * Runs on the main looper. ENABLED_NOTIFY is its only message, and each one advances the
     * notification chain by one characteristic.
     */
    private Handler bleHandler= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case ENABLED_NOTIFY:
                    // Each message enables the characteristic at notifyIndex and then advances the
                    // index. setNotification posts the next message 1 s later. Once the index
                    // passes the end, the device is marked connected and CONNECT_TIMEOUT is
                    // dropped. Example: three queued characteristics are enabled about 1, 2 and 3
                    // s after setupServices, and the device is marked connected at about 4 s.
                    if (BleManager.this.notifyCharacteristics != null && !BleManager.this.notifyCharacteristics.isEmpty() && BleManager.this.notifyIndex < BleManager.this.notifyCharacteristics.size()) {
                        BleManager.this.setNotification(BleManager.this.currentAddress , BleManager.this.notifyCharacteristics.get(BleManager.this.notifyIndex++), true);
                    }else{
                        device.setConnectionState(BaseDevice.STATE_CONNECTED);
                        if (BleManager.this.handler.hasMessages(CONNECT_TIMEOUT)) {
                            BleManager.this.handler.removeMessages(CONNECT_TIMEOUT);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only services whose UUID matches an entry in BleConfig.getServiceUuids(), ignoring case, are
     * used. The others are logged and skipped.
     */
    private void setupServices(String address , List<BluetoothGattService> services) {
        if(services != null) {
            for (BluetoothGattService service : services) {
                String uuid = service.getUuid().toString();
                Log.d("BleManager", "displayGattServices: " + uuid);
                boolean matched = false;
                for (int index = 0; index < BleConfig.getServiceUuids().length; ++index) {
                    if (BleConfig.getServiceUuids()[index].toString().equalsIgnoreCase(uuid)) {
                        // The matching index picks the chip flags and the value given to
                        // LPAVSManager.initDecodeData. An index above 2 leaves the flags as they
                        // were and passes 0.
                        int decode = 0;
                        if (index == 0) {
                            BleManager.this.actions = true;
                            BleManager.this.bes = false;
                            BleManager.this.sbc = false;
                            System.out.println("ACTIONS...");
                            decode = 40;
                        } else if (index == 1) {
                            BleManager.this.actions = false;
                            BleManager.this.bes = true;
                            BleManager.this.sbc = false;
                            System.out.println("BES...");
                            decode = 200;
                        } else if (index == 2) {
                            BleManager.this.actions = false;
                            BleManager.this.bes = false;
                            BleManager.this.sbc = true;
                            System.out.println("SBC...");
                            decode = 57;
                        }

                        LPAVSManager.getInstance(context).initDecodeData(decode);
                        matched = true;
                        break;
                    }
                }

                if (matched) {
                    Log.d("BleManager", "service_uuid: " + uuid);
                    // Every characteristic of a matched service is checked. Those with a write
                    // UUID become the write target, and other notify-capable ones join the queue.
                    for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                        String charaUuid = gattCharacteristic.getUuid().toString();
                        int charaProp = gattCharacteristic.getProperties();
                        boolean isWriteCharacteristic = false;
                        for (UUID writeUuid : BleConfig.getWriteUuids()) {
                            if (writeUuid.toString().equalsIgnoreCase(charaUuid)) {
                                isWriteCharacteristic = true;
                                break;
                            }
                        }

                        // A write characteristic is never queued for notification, even when it
                        // also has the notify property.
                        if (isWriteCharacteristic) {
                            Log.e("mWriteCharacteristic", charaUuid);
                            BleManager.this.characteristicsByAddress.put(address, gattCharacteristic);
                            BleManager.this.writeChar = gattCharacteristic;
                        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            Log.d("notifyuuid", charaUuid);
                            BleManager.this.notifyCharacteristics.add(gattCharacteristic);
                        }
                    }

                    // The queue is not cleared between services, so it builds up across every
                    // matched service. The 1 s timer restarts for each one with entries, so the
                    // chain runs once, after the last matched service, over the combined list.
                    if (BleManager.this.notifyCharacteristics != null && !BleManager.this.notifyCharacteristics.isEmpty()) {
                        // This address is what the handler passes to setNotification.
                        currentAddress = address;
                        if (bleHandler.hasMessages(ENABLED_NOTIFY)) {
                            bleHandler.removeMessages(ENABLED_NOTIFY);
                        }
                        bleHandler.sendEmptyMessageDelayed(ENABLED_NOTIFY, 1000L);
                        Log.e("setCharaNotification", "setCharaNotification");
                    }
                }
            }
        }

    }

    private List<BluetoothGattService> getGattServices() {
        // Null until onServicesDiscovered has stored a handle.
        return gatt == null ? null : gatt.getServices();
    }

    /**
     * Returns true as soon as connectGatt hands back a handle; the outcome arrives later in
     * gattCallback. The handle is not kept here, and autoConnect false makes this a direct
     * attempt.
     */
    public boolean connect(String address) {
        boolean result = false;
        if (this.bluetoothAdapter != null && address != null) {
            BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(address);
            if (remoteDevice == null) {
                Log.d("BLE_TAG", "BleManager : no device");
            } else {
                try {
                    // The connecting state is set on the main looper, so it lands after this
                    // method returns and after any handler work already queued.
                    bleHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (device != null) {
                                device.setConnectionState(BaseDevice.STATE_CONNECTING);
                            }
                        }
                    });
                }catch(Exception e) {
                    e.printStackTrace();
                }
                BluetoothGatt connectedGatt;
                if(Build.VERSION.SDK_INT < 23){
                    connectedGatt = remoteDevice.connectGatt(this.context, false, this.gattCallback);
                }else {
                    // From API 23 the LE transport is forced, so a dual-mode device is not reached
                    // over classic Bluetooth.
                    connectedGatt = remoteDevice.connectGatt(this.context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                result = connectedGatt != null;
            }
        } else {
            Log.w("BLE_TAG", "BleManager : BluetoothAdapter not initialized or unspecified address.");
        }

        return result;
    }

    /**
     * Only asks the stack to disconnect and resets the local notification state. The handle is
     * closed and the drop handled in onConnectionStateChange. The address only picks which map
     * entry to remove.
     */
    public void disconnect(String address) {
        if (this.bluetoothAdapter != null && gatt != null) {
            this.notifyIndex = 0;
            this.gatt.disconnect();
            this.notifyCharacteristics.clear();
            this.characteristicsByAddress.remove(address);
        } else {
            Log.w("BLE_TAG", "BleManager : BluetoothAdapter not initialized");
        }

    }

    /**
     * setCharacteristicNotification enables local delivery. Writing the enable value to the
     * descriptor named by BleConfig.getDescriptorUuid() makes the peer start sending. A
     * characteristic without that descriptor gets only the local step.
     */
    private void setNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.bluetoothAdapter != null && gatt != null) {
            Log.d("BLE_TAG", "BleManager : notify" + String.valueOf(this.gatt.setCharacteristicNotification(characteristic, enabled)));
            if (characteristic.getDescriptors().size() > 0) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConfig.getDescriptorUuid());
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    this.gatt.writeDescriptor(descriptor);
                }
            }
            // Re-arms the chain; this is what moves bleHandler on to the next characteristic or to
            // the final state.
            if (bleHandler.hasMessages(ENABLED_NOTIFY)) {
                bleHandler.removeMessages(ENABLED_NOTIFY);
            }
            // The 1 s spacing gives each descriptor write time to finish, since BluetoothGatt
            // accepts one pending operation at a time and onDescriptorWrite does not move the
            // chain.
            bleHandler.sendEmptyMessageDelayed(ENABLED_NOTIFY, 1000L);
        } else {
            Log.d("BLE_TAG", "BleManager : BluetoothAdapter is null");
        }

    }

    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // False when either argument is null; otherwise the platform's result of queuing the
        // write.
        return gatt != null && characteristic != null ? gatt.writeCharacteristic(characteristic) : false;
    }

    /**
     * Copies data into the shared write characteristic and queues it. It returns false when there
     * is no handle or write characteristic, when the stack refuses the write, or when the call
     * throws.
     */
    private boolean writeData(String address, byte[] data) {
        boolean result = false;

        if (this.bluetoothAdapter != null && gatt != null) {
            if (this.writeChar != null) {
                try {
                    this.writeChar.setValue(data);
                    result = this.gatt.writeCharacteristic(this.writeChar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i("BLE_TAG", "BleManager : BluetoothAdapter not initialized");
        }

        return result;
    }

    /**
     * Set by setupServices for the handler's setNotification calls.
     */
    private String currentAddress;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i("BLE_TAG", "BluetoothGattCallback : onConnectionStateChange\nstatus: " + status + "\nnewState: " + newState + "\ncurrentThread: " + Thread.currentThread().getId());
            // Each connection event is ignored while no target device is set.
            if (device != null) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Every connect is followed by service discovery, and the rest of setup starts
                    // in onServicesDiscovered.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // close() refreshes the GATT cache and closes the handle; a handle that
                    // dropped before discovery was never stored, so it is closed here. The
                    // device-info buffers are reset so the next connection starts clean.
                    BleManager.this.close();
                    if (gatt != BleManager.this.gatt) gatt.close();
                    BleManager.this.jsonBuffer = null;
                    BleManager.this.deviceInfoReady = false;
                    BleManager.this.infoCallbacks.clear();
                    // A drop while connecting retries at once with the same device, with no limit
                    // and no delay. A drop of a live link rescans after a second, unless
                    // disconnect() set disconnectRequested.
                    if (device.isConnecting()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectFailed");
                        bleHandler.post(new Runnable() {
                            public void run() {
                                device.setConnectionState(BaseDevice.STATE_IDLE);
                                BleManager.this.connect(device);
                            }
                        });
                    } else if (device.isConnected()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectException");
                        bleHandler.post(new Runnable() {
                            public void run() {
                                device.setConnectionState(BaseDevice.STATE_IDLE);
                                if (!BleManager.this.disconnectRequested) {
                                    bleHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            BleManager.this.startScan();
                                        }
                                    }, 1000L);
                                }

                            }
                        });
                    }
                }
            }

        }

        // On success the handle is stored and a larger MTU is requested on the main looper. If
        // that request starts, setupServices waits for onMtuChanged; if not, it runs here.
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i("BLE_TAG", "BluetoothGattCallback：onServicesDiscovered \nstatus: " + status + "\ncurrentThread: " + Thread.currentThread().getId());
            if (device != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BleManager.this.gatt = gatt;
                    filterKey = macAddress;
                    bleHandler.post(new Runnable() {
                        public void run() {
                            if (!BleManager.this.requestMtu(gatt)) {
                                // Clearing first keeps characteristics from an earlier setup out
                                // of the new chain.
                                notifyCharacteristics.clear();
                                notifyIndex = 0;
                                BleManager.this.setupServices(gatt.getDevice().getAddress(), BleManager.this.getGattServices());

                            }

                        }
                    });
                } else {
                    // On a failed discovery the handle is closed like a dropped link. A connecting
                    // device is retried at once, while a connected one only goes idle and starts
                    // no rescan.
                    BleManager.this.close();
                    if (gatt != BleManager.this.gatt) gatt.close();
                    if (device.isConnecting()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectFailed");
                        bleHandler.post(new Runnable() {
                            public void run() {
                                device.setConnectionState(BaseDevice.STATE_IDLE);
                                BleManager.this.connect(device);
                            }
                        });
                    } else if (device.isConnected()) {
                        Log.i("BLE_TAG", "BleManager : bleConnectState : ConnectException");
                        bleHandler.post(new Runnable() {
                            public void run() {
                                device.setConnectionState(BaseDevice.STATE_IDLE);
                            }
                        });
                    }
                }
            }
        }

        // Incoming data is handed to handleReceivedData on the main looper.
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            bleHandler.post(new Runnable() {
                public void run() {
                    BleManager.this.handleReceivedData("BLE", characteristic.getValue());
                }
            });
        }

        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i("BLE_TAG", "BleManager : onMtuChanged" + mtu);
            bleHandler.post(new Runnable() {
                public void run() {
                    // setupServices runs whatever the status, so a failed MTU exchange still
                    // finishes setup at the default size. The services come from the stored
                    // handle; the gatt argument only supplies the address.
                    notifyCharacteristics.clear();
                    notifyIndex = 0;
                    if(BleManager.this.gatt != null){
                        BleManager.this.setupServices(gatt.getDevice().getAddress(), BleManager.this.gatt.getServices());
                    }

                }
            });
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BluetoothGattCallback :", "onCharacteristicRead");
            Log.d("BleManager", "onCharacteristicRead:" + status);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BluetoothGattCallback :", "onCharacteristicWrite");
            Log.i("BleManager", gatt.getDevice().getAddress() + " -- onCharacteristicWrite: " + status);
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The result is only logged. The notification chain moves on its timer, not on this
            // callback.
            Log.i("BluetoothGattCallback :", "onDescriptorWrite");
        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("BluetoothGattCallback :", "onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.i("BluetoothGattCallback :", "onReadRemoteRssi");
        }
    };

    /**
     * Asks for an MTU of 185 bytes, which under the ATT rules lets one write or notification carry
     * up to 182 bytes of value. It returns false below API 21 or when the stack does not start the
     * request, and then onServicesDiscovered runs setupServices itself.
     */
    @TargetApi(21)
    private boolean requestMtu(BluetoothGatt gatt) {
        return Build.VERSION.SDK_INT >= 21 ? gatt.requestMtu(185) : false;
    }

    public static final int GET_DEVICE_INFO = 777;

    private class BleScanCallback extends ScanCallback {
        private BleScanCallback() {
        }

        /**
         * Batch results and scan failures are only passed on to the base class.
         */
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        /**
         * Builds a BleDevice for every result that has a device and a scan record. Results whose
         * record has bytes are matched against macAddress; results whose record has no bytes go to
         * the list-and-report branch at the end.
         */
        public void onScanResult(int callbackType, ScanResult result) {
            if (result != null) {
                final BluetoothDevice device = result.getDevice();
                System.out.println("rssi === " + result.getRssi());
                if (device != null) {
                    ScanRecord record = result.getScanRecord();
                    if (record != null) {
                        byte[] data = record.getBytes();
                        BleDevice bleDevice = new BleDevice(device, BleManager.this);
                        if (data != null && data.length != 0) {
                            // The raw advertising bytes become hex text, so macAddress has to
                            // appear in exactly that hex form to match.
                            String str = HexUtil.encodeHexStr(data , false);
                            // 未能匹配时默认连接
                            boolean isConnect = true;
                            if (!TextUtils.isEmpty(macAddress)) {
                                // The first matching advertiser stops the scan, so at most one
                                // result is parsed per scan.
                                if (str.contains(macAddress)) {
                                    stopScan();
                                    // 2 个字符加起来是 1个字节
                                    System.out.println(str);
                                    try {
                                        // 逐个解析广播数据段，直到找到 FF 类型
                                        while (true) {
                                            // Each advertising structure is a length byte followed
                                            // by that many bytes, the first of which is the type;
                                            // type 0xFF is manufacturer-specific data. Example:
                                            // for "0201061AFF…", length 02 and type 01 drop 3
                                            // bytes (6 characters), then length 0x1A = 26 with
                                            // type FF keeps the first 27 bytes (54 characters).
                                            String str2 = str.substring(0,2);
                                            int index = Integer.parseInt(str2 ,16);
                                            System.out.println("len === " + index);

                                            String ffStr = str.substring(2,4).toUpperCase();

                                            if(ffStr.equals("FF")) {
                                                // 当前 index + 1 是总字节数 2*总字节数 是字符串长度
                                                index++;
                                                int lent = index*2;
                                                str = str.substring(0 , lent);
                                                System.out.println(str);
                                                // Customer filtering applies only when the address
                                                // occurs once and exactly 4 bytes (8 hex characters)
                                                // follow it. Otherwise isConnect stays true and the
                                                // device is connected.
                                                String[] split = str.split(macAddress);
                                                if(split.length == 2){
                                                    if(split[1].length() == 8) {
                                                        // The customer_id resource is a comma-separated
                                                        // list; when it is empty, no filtering is done.
                                                        String string = context.getString(R.string.customer_id);
                                                        if(!TextUtils.isEmpty(string)){
                                                            isConnect = false;
                                                            String[] split1 = string.split(",");
                                                            for (String customer_id : split1) {
                                                                System.out.println(customer_id);

                                                                // The last two of those 4 bytes are read low byte
                                                                // first. Example: "AABB0C00" gives "00" + "0C" =
                                                                // "000C", which is 12. The device is accepted if
                                                                // that value equals a listed id, or as soon as the
                                                                // loop reaches a listed id that is itself 12.
                                                                String s = split[1].substring(6)+split[1].substring(4,6);
                                                                int parseInt = Integer.parseInt(s, 16);
                                                                int parseInt1 = Integer.parseInt(customer_id);

                                                                int parseInt2 = Integer.parseInt(customer_id);
                                                                if(parseInt == parseInt1 || parseInt2 == 12) {
                                                                    isConnect = true;
                                                                    break;
                                                                }
                                                            }

                                                        }
                                                    }
                                                }
                                                if(isConnect){
                                                    connect(bleDevice);
                                                }else{
                                                    if(handler.hasMessages(999)){
                                                        handler.removeMessages(999);
                                                    }
                                                    setState(3);
                                                }
                                                // Manufacturer data is the last structure examined.
                                                // A structure of any other type is cut off the
                                                // front, and the loop goes on.
                                                break;
                                            }else {
                                                // + 1 是总字节数 2*总字节数 是字符串长度
                                                index++;
                                                int lent = index*2;
                                                str = str.substring(lent);
                                                System.out.println(str);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("BLE_TAG" , "\u641c\u7d22\u8bbe\u5907\u9519\u8bef...");
                                        e.printStackTrace();
                                    }



                                }
                            }
                        } else {
                            // The connected device is reported once per scan, and each address not
                            // yet in scanDevices is reported and added.
                            if (BleManager.this.notifyFound && BleManager.this.device != null && BleManager.this.device.isConnected()) {
                                for (DeviceListener listener : BleManager.this.listeners) {
                                    listener.onFound(BleManager.this.device);
                                }

                                BleManager.this.notifyFound = false;
                            }

                            if (!BleManager.this.containsDevice(device)) {
                                for (DeviceListener listener : BleManager.this.listeners) {
                                    listener.onFound(bleDevice);
                                }

                                BleManager.this.scanDevices.add(bleDevice);
                            }

                            super.onScanResult(callbackType, result);
                        }
                    }
                }
            }

        }
    }

}
