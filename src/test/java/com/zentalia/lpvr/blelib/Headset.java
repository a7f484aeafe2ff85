/*
 * Simulates a headset for the app's Bluetooth code on Robolectric shadows. It turns on the adapter
 * and HFP, advertises over BLE, answers GATT connects through a connection interceptor and serves
 * an RFCOMM socket. Every packet the app writes is queued in `writes` for awaitWrite to take,
 * whether it came from a characteristic write or as a whole frame read off the socket. Data to the
 * app goes out as notifications while no RFCOMM link is set, and over the socket otherwise, so
 * rfcomm() must come before the app connects over SPP. Waits run the main looper, so app callbacks
 * posted there happen during them.
 */
package com.zentalia.lpvr.blelib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.location.LocationManager;
import android.os.*;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ble.BleConfig;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.BtConfig;

import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** Plays the headset through Robolectric's Bluetooth shadows: HFP, BLE advert and GATT, RFCOMM. API: notes/headset-api.md */
public class Headset {
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final LinkedBlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();
    /**
     * The latest GATT object the app connected with.
     */
    public volatile BluetoothGatt gatt;
    public volatile BluetoothGattCharacteristic notifyChar;
    public volatile int mtu;
    public volatile boolean dropNext; // the next GATT link drops before its services are discovered
    /**
     * The GATT object of the link dropped through dropNext, kept so a test can check that it was
     * closed.
     */
    public volatile BluetoothGatt dropped;
    private BluetoothGattCallback app;
    /**
     * The socket's input feeder, set by rfcomm() and written by send().
     */
    private volatile OutputStream toApp;
    /**
     * Identity of the current RFCOMM link: each rfcomm() call makes a fresh token and drop()
     * clears it, and a reader thread stops as soon as this no longer holds its own token.
     */
    private volatile Object link;

    public Headset(String mac, String name) {
        adapter = ((BluetoothManager) MainApplication.instance.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Every connectGatt on this device goes through onGatt instead of a real link.
        shadowOf(device).setGattConnectionInterceptor(this::onGatt);
    }

    /**
     * Fetched from the singleton on each call, so it always returns whichever Bluetooth manager
     * the singleton holds at that moment.
     */
    public static LPAVSBTManager bt() {
        return LPAVSManager.getInstance(MainApplication.instance).getBtManager();
    }

    public void adapterOn() {
        // Location permission and providers are enabled before the adapter; the state change is
        // then broadcast so the app's receivers see Bluetooth on.
        shadowOf(MainApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) MainApplication.instance.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(adapter).setEnabled(true);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    public void hfpConnect() {
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(proxy).addConnectedDevice(device);
        // The adapter hands out this proxy for HEADSET, with the device in its connected list; the
        // broadcast that follows tells the app.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
        broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
    }

    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // A fresh mutable set holding only this device.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
    }

    public void discover() {
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public static void broadcast(Intent intent) {
        MainApplication.instance.sendBroadcast(intent);
        // Runs the work the receivers posted right away, so callers see the broadcast's effects
        // when it returns.
        idle();
    }

    public void advertise(int customerId) {
        // The upper 32 bits of the first service UUID; its low 16 bits are the short UUID, written
        // little-endian into the advert.
        int s = (int) (BleConfig.getServiceUuids()[0].getMostSignificantBits() >>> 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // AD structures in order: flags (length 2, type 1), a 16-bit service UUID list (length 3,
        // type 3), then manufacturer data (type 0xFF). The manufacturer length byte counts the
        // type plus 6 MAC bytes (7), and 4 more when a customer id follows (11).
        out.writeBytes(new byte[]{2, 1, 6, 3, 3, (byte) s, (byte) (s >> 8), (byte) (customerId < 0 ? 7 : 11), (byte) 0xFF});
        for (String b : device.getAddress().split(":")) {
            out.write(Integer.parseInt(b, 16));
        }
        if (customerId >= 0) {
            // Two zero bytes, then the id little-endian; 3124 gives 0x34, 0x0C.
            out.writeBytes(new byte[]{0, 0, (byte) customerId, (byte) (customerId >> 8)});
        }
        ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(out.toByteArray()), -50, 0);
        // The active scans are copied before the loop, so a callback that changes them cannot
        // disturb the walk. Only scans whose filters match the record get the result.
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
            if (p.scanCallback() != null && p.scanFilters().stream().anyMatch(f -> f.matches(r))) {
                p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
        idle();
    }

    private void onGatt(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        // The app's own callback, kept so the wrapper below can pass every event on to it.
        app = sg.getGattCallback();
        // One service with a write characteristic and a notify characteristic; the notify
        // characteristic carries the descriptor the app enables.
        BluetoothGattService service = new BluetoothGattService(BleConfig.getServiceUuids()[0], 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConfig.getWriteUuids()[0], 8, 0)); // 8: write, 16: notify
        notifyChar = new BluetoothGattCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"), 16, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(BleConfig.getDescriptorUuid(), 0));
        service.addCharacteristic(notifyChar);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notifyChar);
        sg.setGattCallback(new BluetoothGattCallback() { // hands all on to the app's, noting the MTU and the writes
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onMtuChanged(BluetoothGatt g, int m, int status) { mtu = m; app.onMtuChanged(g, m, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A copy is queued, so later changes to the characteristic's value do not alter
                // what was recorded.
                writes.add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        gatt = g;
        // Each dropNext drops only one connect: the flag is cleared, and the app hears a
        // disconnect with a failure status instead of a connection. The event is posted, so
        // connectGatt returns first.
        if (dropNext) {
            dropNext = false;
            dropped = g;
            new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        // The connection is announced on the main looper after connectGatt returns, and it reaches
        // the app through the wrapped callback.
        new Handler(Looper.getMainLooper()).post(() -> sg.notifyConnection(device.getAddress()));
    }

    // a fresh characteristic each: the app reads its value later, on its looper
    public void notify(byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(notifyChar.getUuid(), 16, 0);
        c.setValue(value);
        // Calls the app's callback directly on the test thread; idle() then runs whatever the
        // callback posted.
        app.onCharacteristicChanged(gatt, c);
        idle();
    }

    // before the app connects: Robolectric hands out one shared socket, and a closed one cannot reconnect
    public void rfcomm() throws IOException {
        // Clears the shared socket so that this call gets a new one.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BtConfig.SPP_UUID);
        InputStream in = shadowOf(socket).getOutputStreamSink();
        Object token = new Object();
        toApp = shadowOf(socket).getInputStreamFeeder();
        link = token;
        Thread reader = new Thread(() -> { // keeps reading (the pipe holds 1024 bytes); whole frames to writes
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The loop stops when a newer rfcomm() or drop() changes `link`, or at the end of the
            // stream.
            for (int b = 0; link == token && b >= 0; ) {
                try {
                    b = in.read();
                } catch (IOException e) { // the app's writing thread ended; its next write revives the pipe
                    sleep(20);
                    continue;
                }
                buf.write(b); // (after -1 the loop ends)
                byte[] p = buf.toByteArray();
                // A frame is complete when its length equals 4 plus the little-endian length in
                // bytes 2 and 3; for example, reply(8, new byte[0]) is 8 bytes with a length field
                // of 4.
                if (p.length >= 4 && p.length == 4 + (p[2] & 0xFF) + (p[3] & 0xFF) * 256) {
                    writes.add(p);
                    buf.reset();
                }
            }
        });
        // A daemon thread, so a reader left blocked does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(byte[]... chunks) throws IOException {
        // Each chunk is written on its own, so tests can split and join frames as they choose;
        // flush then sends them on.
        for (byte[] c : chunks) toApp.write(c);
        toApp.flush();
    }

    public void drop() throws IOException {
        // Clearing link first ends the reader loop, and closing the feeder ends the app's input
        // stream.
        link = null;
        toApp.close();
    }

    public static byte[] reply(int cmd, byte[] payload) {
        int n = payload.length;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // Eight header bytes: two fixed bytes, the total length n + 4 little-endian, the command,
        // a fixed byte, then n little-endian. For a 100-byte json, reply(6, json) is 108 bytes.
        p.writeBytes(new byte[]{0, -128, (byte) (n + 4), (byte) ((n + 4) >> 8), (byte) cmd, -128, (byte) n, (byte) (n >> 8)});
        p.writeBytes(payload);
        return p.toByteArray();
    }

    public void sendInfo(String json) throws IOException {
        byte[] p = reply(6, json.getBytes());
        // With no RFCOMM link the reply goes as notifications of at most 20 bytes each; 108 bytes
        // make five notifications of 20 and one of 8.
        for (int i = 0; link == null && i < p.length; i += 20) {
            notify(Arrays.copyOfRange(p, i, Math.min(p.length, i + 20)));
        }
        if (link != null) {
            // Over RFCOMM the reply goes in two halves, so the app has to join them.
            send(Arrays.copyOf(p, p.length / 2), Arrays.copyOfRange(p, p.length / 2, p.length));
        }
    }

    /** Answers the app's CONNECTED_COMMAND with the device information; the state it ends in (0, or 3 refused). */
    public int connect(String info) throws IOException {
        // Writes that come before CONNECTED_COMMAND are discarded.
        awaitWrite(InstructionConstants.CONNECTED_COMMAND);
        sendInfo(info);
        // Waits until the manager settles in state 0 or 3, moving the looper clock as it goes.
        await(() -> bt().getState() == 0 || bt().getState() == 3);
        return bt().getState();
    }

    public byte[] awaitWrite() {
        byte[][] p = new byte[1][];
        // Takes the oldest write, waiting for one if the queue is empty.
        await(() -> (p[0] = writes.poll()) != null);
        return p[0];
    }

    public void awaitWrite(byte[] want) {
        await(() -> {
            // Every write polled before the wanted one is discarded.
            for (byte[] p; (p = writes.poll()) != null; ) if (Arrays.equals(p, want)) return true;
            return false;
        });
    }

    public static void await(BooleanSupplier cond) {
        // 30 s of wall time. Each round moves the looper clock 50 ms so delayed app tasks fire,
        // then sleeps 5 ms so other threads can run.
        for (long end = System.currentTimeMillis() + 30000; !cond.getAsBoolean(); sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void idle() {
        // Runs the tasks due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static void sleep(long ms) {
        // Restores the interrupt flag instead of throwing, so the waits keep looping.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
