package com.zentalia.lpvr.blelib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ble.BleConfig;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.BtConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** Plays the headset through Robolectric's Bluetooth shadows: HFP, BLE advert and GATT, RFCOMM (SPP). */
public class Headset {
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    /** Packets the app wrote: GATT characteristic writes, or [cmd 80 lenLo lenHi payload] frames from the SPP stream. */
    public final LinkedBlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();
    public volatile BluetoothGatt gatt;
    public volatile int mtu, notificationsEnabled;
    private BluetoothGattCallback app;
    private volatile OutputStream toApp;
    private volatile Object link;

    public Headset(String mac, String name) {
        Context ctx = MainApplication.instance;
        adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onGatt);
    }

    public static LPAVSBTManager bt() {
        return LPAVSManager.getInstance(MainApplication.instance).getBtManager();
    }

    /** Bluetooth on, location on and granted (the BLE scan needs both). */
    public void adapterOn() {
        Context ctx = MainApplication.instance;
        shadowOf(MainApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(adapter).setEnabled(true);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    /** The headset profile connects: the app reads the MAC from it (BLE: starts the scan; SPP: connects). */
    public void hfpConnect() {
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(proxy).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Adds this headset to the phone's bonded devices. */
    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singleton(device)));
    }

    /** Classic discovery as the adapter reports it: started, then this headset found. */
    public void discover() {
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public static void discoveryFinished() {
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    public static void broadcast(Intent intent) {
        MainApplication.instance.sendBroadcast(intent);
        idle();
    }

    // ---- BLE ----

    /** Advert: flags, the Actions service UUID, and manufacturer data [MAC, 00 00, id lo, id hi] (id < 0: no id). */
    public static byte[] advert(String mac, int customerId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UUID s = BleConfig.getServiceUuids()[0];
        int s16 = (int) (s.getMostSignificantBits() >>> 32) & 0xFFFF;
        out.writeBytes(new byte[]{2, 1, 6, 3, 3, (byte) s16, (byte) (s16 >> 8), (byte) (customerId < 0 ? 7 : 11), (byte) 0xFF});
        for (String b : mac.split(":")) {
            out.write(Integer.parseInt(b, 16));
        }
        if (customerId >= 0) {
            out.writeBytes(new byte[]{0, 0, (byte) customerId, (byte) (customerId >> 8)});
        }
        return out.toByteArray();
    }

    /** Delivers an advert of this headset to the app's running scans (as their filters let it through). */
    public void advertise(int customerId) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert(device.getAddress(), customerId)), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(scanner.getActiveScans())) {
            ScanCallback cb = p.scanCallback();
            if (cb != null && (p.scanFilters().isEmpty() || p.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        idle();
    }

    private void onGatt(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        app = sg.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BleConfig.getServiceUuids()[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(BleConfig.getWriteUuids()[0],
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notifyUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        n.addDescriptor(new BluetoothGattDescriptor(BleConfig.getDescriptorUuid(), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(w);
        service.addCharacteristic(n);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(n);
        sg.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            public void onMtuChanged(BluetoothGatt g, int m, int status) {
                mtu = m;
                app.onMtuChanged(g, m, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }

            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notificationsEnabled++;
                }
                app.onDescriptorWrite(g, d, status);
            }
        });
        gatt = g;
        // The link comes up after connectGatt returns, as on a phone.
        new Handler(Looper.getMainLooper()).post(() -> sg.notifyConnection(device.getAddress()));
    }

    private static UUID notifyUuid() {
        return UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    }

    /** One GATT notification to the app (a fresh characteristic each, as the app reads its value later). */
    public void notify(byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(notifyUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
        idle();
    }

    /** The headset ends the GATT link. */
    public void gattDrop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        idle();
    }

    // ---- SPP ----

    /** Prepares the next RFCOMM link (call before the app connects): a fresh socket whose streams this headset holds. */
    public void rfcomm() throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BtConfig.SPP_UUID);
        Object token = new Object();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        link = token;
        Thread reader = new Thread(() -> {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while (link == token) {
                int b;
                try {
                    b = fromApp.read();
                } catch (IOException e) { // the app's writing thread ended; a later write revives the pipe
                    sleep(20);
                    continue;
                }
                if (b < 0) {
                    return;
                }
                buf.write(b);
                byte[] p = buf.toByteArray();
                if (p.length >= 4 && p.length == 4 + (p[2] & 0xFF) + (p[3] & 0xFF) * 256) {
                    writes.add(p);
                    buf.reset();
                }
            }
        }, "headset-rfcomm");
        reader.setDaemon(true);
        reader.start();
    }

    /** Writes each chunk to the app's RFCOMM input as a separate write. */
    public void send(byte[]... chunks) throws IOException {
        for (byte[] c : chunks) {
            toApp.write(c);
            toApp.flush();
        }
    }

    /** The headset drops the RFCOMM link. */
    public void drop() throws IOException {
        link = null;
        toApp.close();
    }

    // ---- both ----

    /** A reply as the headset frames it: [00 80 L L][cmd 80 len len payload], L = payload.length + 4. */
    public static byte[] reply(int cmd, byte[] payload) {
        int n = payload.length + 4;
        byte[] p = new byte[n + 4];
        p[1] = (byte) 0x80;
        p[2] = (byte) n;
        p[3] = (byte) (n >> 8);
        p[4] = (byte) cmd;
        p[5] = (byte) 0x80;
        p[6] = (byte) payload.length;
        p[7] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, p, 8, payload.length);
        return p;
    }

    /** Sends the device-information JSON (reply 0x06): over GATT in 20-byte notifications, over SPP in two writes. */
    public void sendInfo(String json) throws IOException {
        byte[] p = reply(6, json.getBytes());
        if (link == null) {
            for (int i = 0; i < p.length; i += 20) {
                notify(java.util.Arrays.copyOfRange(p, i, Math.min(p.length, i + 20)));
            }
        } else {
            send(java.util.Arrays.copyOf(p, p.length / 2), java.util.Arrays.copyOfRange(p, p.length / 2, p.length));
        }
    }

    /** The next packet the app wrote (running the main looper meanwhile, see await); fails after 15 s. */
    public byte[] awaitWrite() {
        byte[][] p = new byte[1][];
        await(() -> (p[0] = writes.poll()) != null);
        return p[0];
    }

    /** Runs the main looper, moving its clock on in 50 ms steps, until cond holds; fails after 15 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Use with @Config(shadows = Headset.RealSleep.class): Robolectric's SystemClock.sleep returns at once and moves
     *  the clock on, which turns the SDK's one-second inactivity loop into a busy loop that races the clock. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            Headset.sleep(millis);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
