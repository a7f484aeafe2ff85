/*
 * Drives the firmware-update module from the JS side against a StandInServer release list and a
 * simulated headset. A React context's event emitter records into events, and the OTA and
 * Bluetooth modules come from the first package. The single test then walks check, e-mail
 * subscription, an interrupted upgrade, a retried full upgrade and two failing upgrades in a fixed
 * order, each step relying on the state the previous one left. Upgrade traffic runs over a
 * shadowed RFCOMM socket: actions() reads the app's frames from fromApp and reply() writes the
 * headset's answers into toApp.
 */
package com.dramevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.blelib.spp.BtConfig;
import com.zentalia.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/** Firmware update from JS: check, download, the Actions upgrade, stop, retry, e-mail subscription. */
@RunWith(RobolectricTestRunner.class)
public class LPAVSOTAManagerRNTest {
    /**
     * The headset reports main version 2.5 and sub-version 9. FILE is the firmware the server
     * lists and the bytes the full upgrade must deliver.
     */
    static final String FILE = "zbuds_2.5.10.ota", INFO = "{\"DeviceName\":\"ZBuds\",\"Project\":\"zbuds\",\"MainVersion\":\"2.5\",\"SubVersion\":\"9\"}";
    /**
     * Started for each test instance with sub-version 10, one newer than the headset, so an
     * upgrade is offered. tearDown stops whichever server the field holds last.
     */
    StandInServer server = release(StandInServer.start(), "10");
    /**
     * Copy-on-write because the emitter appends from module threads while event() and progress()
     * iterate.
     */
    final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * The headset's ends of the current OTA link, replaced by each otaLink call: fromApp reads
     * what the app writes, and toApp feeds what the app reads.
     */
    DataInputStream fromApp;
    OutputStream toApp;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firmwareUpdateFromJs() throws Exception {
        ReactApplicationContext ctx = new ReactApplicationContext(MainApplication.instance);
        ctx.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> events.add(new Object[]{name, data}));
        LPAVSOTAManagerRN ota = null;
        LPAVSBTManagerRN bt = null;
        for (NativeModule m : MainApplication.instance.getPackages().get(0).createNativeModules(ctx)) {
            if (m instanceof LPAVSOTAManagerRN) ota = (LPAVSOTAManagerRN) m;
            if (m instanceof LPAVSBTManagerRN) bt = (LPAVSBTManagerRN) m;
        }
        ctx.onHostResume(null);
        // An effectively final copy for the lambdas, since ota is assigned inside the loop.
        LPAVSOTAManagerRN js = ota;
        // Before any headset has connected, the subscription answers state -1.
        assertEquals("{\"state\":-1}", call(cb -> js.uploadAMAEmail("me@example.com", cb)));

        Headset h = new Headset("00:11:22:AA:BB:CC", "ZBuds");
        h.adapterOn();
        h.hfpConnect();
        h.advertise(3124);
        // connect returns 0 on success, and the module then posts its first can-upgrade
        // notification.
        assertEquals(0, h.connect(INFO));
        String notify = event("LPAVSOTAManagerCanUpgradeNotify", 1).toString();
        assertTrue(notify, notify.contains("\"type\":\"actions\"") && notify.contains("\"subVersion\":\"9\"") && notify.contains("\"newSubVersion\":\"10\""));
        String check = call(js::check).toString();
        assertTrue(check, check.startsWith("{\"state\":0,") && check.contains("\"newMainVersion\":\"2.5\",\"newSubVersion\":\"10\"")
                && check.contains("\"en\":\"Firmware 2.5.10 for zbuds.\""));
        // Same sub-version as the headset, so check answers state 1 with empty information. With
        // the server stopped, it answers state 2.
        release(server, "9");
        assertEquals("{\"state\":1,\"information\":{}}", call(js::check));
        server.stop();
        assertTrue(call(js::check).toString().startsWith("{\"state\":2,"));
        server = release(StandInServer.start(), "10");
        // After device information has been asked for, a well-formed address subscribes with state
        // 0 and a malformed one is refused with -1.
        bt.getDeviceInformation(args -> { });
        assertEquals("{\"state\":0}", call(cb -> js.uploadAMAEmail("me@example.com", cb)));
        assertEquals("{\"state\":-1}", call(cb -> js.uploadAMAEmail("me@example", cb)));

        // Download (0..0.2), then the Actions link; stop() suspends; the link drop is an error.
        otaLink(h);
        js.start();
        assertEquals(1, actions()[0]);
        // Message types 1, 2 and 3 are answered with codes 0x81, 0x82 and 0x83. Only the first
        // answer carries the version text.
        reply(0x81, "2.5.9|X".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, actions()[0]);
        reply(0x82);
        assertEquals(3, actions()[0]);
        reply(0x83);
        assertEquals(3, actions()[0]);
        assertEquals(Boolean.TRUE, call(js::getIsUpgrading));
        js.stop();
        // After stop(), a further acknowledgement draws no new frame, and closing the feeder drops
        // the link, which is reported as failure code 2.
        reply(0x83);
        toApp.close();
        assertEquals(2f, event("LPAVSOTAUpdateFailedErrorNotify", 1));
        assertEquals(0, fromApp.available());
        assertEquals(Boolean.FALSE, call(js::getIsUpgrading));
        // The download part ends at 0.2 and one more value follows it from the Actions stage; the
        // whole list never goes down.
        List<Float> first = progress();
        assertEquals(0.2f, first.get(first.size() - 2), 0f);
        for (int i = 1; i < first.size(); i++) assertTrue(first.toString(), first.get(i) >= first.get(i - 1));

        // retry() links the headset again; start() reuses the download and runs to the end.
        js.retry();
        // Second can-upgrade notification, counted from the uncleared list. Clearing afterwards
        // keeps this run's progress apart from the first run's.
        assertEquals(0, h.connect(INFO));
        event("LPAVSOTAManagerCanUpgradeNotify", 2);
        events.clear();
        otaLink(h);
        js.start();
        assertEquals(1, actions()[0]);
        reply(0x81, "2.5.9|X".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, actions()[0]);
        reply(0x82);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Each type-3 message carries firmware data after its five header bytes and is
        // acknowledged with 0x83 until another type arrives. The gathered bytes must equal the
        // file.
        for (byte[] m; (m = actions())[0] == 3; reply(0x83)) got.write(m, 5, m.length - 5);
        assertArrayEquals(StandInServer.firmware(FILE), got.toByteArray());
        // 0x84 finishes the transfer: the success event fires and the app sends message 5.
        reply(0x84);
        assertEquals(Boolean.TRUE, event("LPAVSOTAUpdateSuccessNotify", 1));
        assertEquals(5, actions()[0]);
        List<Float> second = progress();
        // Progress resumes above 0.2 because the earlier download is reused, and it reaches
        // exactly 1.
        assertTrue(second.toString(), second.size() > 10 && second.get(0) > 0.2f && second.get(second.size() - 1) == 1f);
        for (int i = 1; i < second.size(); i++) assertTrue(second.get(i) >= second.get(i - 1));
        toApp.close();

        // A version answer that does not parse, and a firmware file that cannot be read, each fail the upgrade.
        for (String version : new String[]{"2.5.9", "2.5.9|X"}) {
            js.retry();
            assertEquals(0, h.connect(INFO));
            events.clear();
            otaLink(h);
            Headset.bt().getLpavsotaManager().startOTA("missing.ota");
            assertEquals(1, actions()[0]);
            reply(0x81, version.getBytes(StandardCharsets.UTF_8));
            assertEquals(2f, event("LPAVSOTAUpdateFailedErrorNotify", 1));
            toApp.close();
            // Closing the link afterwards reports a second failure.
            event("LPAVSOTAUpdateFailedErrorNotify", 2);
        }
    }

    /**
     * Lists FILE as release 2.5 with the given sub-version for the project the headset reports,
     * and returns the same server for chaining.
     */
    static StandInServer release(StandInServer s, String sub) {
        s.putRelease("zbuds", "2.5", sub, "2026-12-01", FILE);
        return s;
    }

    /** The callback's last argument (maps as JSON). */
    static Object call(Consumer<Callback> method) {
        // Waits through Headset.await until the callback has fired, using a one-slot array because
        // the lambda cannot assign a local. A WritableMap comes back as its JSON text; any other
        // value is returned as is.
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        method.accept(args -> answers.add(args[args.length - 1]));
        Object[] answer = new Object[1];
        Headset.await(() -> (answer[0] = answers.poll()) != null);
        return answer[0] instanceof WritableMap ? answer[0].toString() : answer[0];
    }

    Object event(String name, int n) {
        // Rescans the whole list on every poll, clearing found first so nothing is counted twice,
        // until at least n events of that name exist. It then returns the data of the n-th; events
        // from earlier steps count too.
        List<Object> found = new ArrayList<>();
        Headset.await(() -> {
            found.clear();
            for (Object[] e : events) if (e[0].equals(name)) found.add(e[1]);
            return found.size() >= n;
        });
        return found.get(n - 1);
    }

    List<Float> progress() {
        // A snapshot in arrival order with no waiting, so callers read it only after the event
        // that ends the stage.
        List<Float> values = new ArrayList<>();
        for (Object[] e : events) if (e[0].equals("LPAVSOTAUpdatingProgressNotify")) values.add((Float) e[1]);
        return values;
    }

    /** The next RFCOMM link (Actions OTA service); the test holds the headset's ends. */
    void otaLink(Headset h) throws IOException {
        // Resets the shadow device state first so this socket is not mixed with one from the
        // previous link.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = h.device.createRfcommSocketToServiceRecord(BtConfig.OTA_UUID);
        // Bytes the app writes to the socket arrive in the sink; bytes written to the feeder come
        // out of the app's socket input.
        fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    /** The next OTA message: frames [type lenLo lenHi payload] of type 1 (custom data). */
    byte[] actions() throws IOException {
        while (true) {
            // Waits for the three header bytes; an IOException counts as not ready yet.
            Headset.await(() -> {
                try {
                    return fromApp.available() >= 3;
                } catch (IOException e) {
                    return false;
                }
            });
            int type = fromApp.read();
            // Shift binds tighter than OR and the reads run left to right, so the low byte comes
            // first: bytes 0x05 0x01 give 5 | 256 = 261.
            byte[] payload = new byte[fromApp.read() | fromApp.read() << 8];
            fromApp.readFully(payload);
            // Frames of any other type are read off and skipped.
            if (type == 1) return payload;
        }
    }

    void reply(int answer, byte... text) throws IOException {
        // The length counts the answer byte and the zero byte at index 4 as well as the text. For
        // 0x81 with seven bytes of version text, the frame is 12 bytes long and its length is 9,
        // written as 9, 0.
        byte[] frame = new byte[5 + text.length];
        frame[0] = 1;
        frame[1] = (byte) (text.length + 2);
        frame[2] = (byte) ((text.length + 2) >> 8);
        frame[3] = (byte) answer;
        System.arraycopy(text, 0, frame, 5, text.length);
        // Flushed so the app sees the answer without waiting for more writes.
        toApp.write(frame);
        toApp.flush();
    }
}
