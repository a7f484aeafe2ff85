package com.zentalia.lpvr.blelib.ota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.blelib.spp.BtConfig;
import com.zentalia.lpvr.blelib.spp.SppDevice;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the firmware update rests on: versions in start(), the cached download, BES chunks and their acknowledgements. */
@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {
    static final String FILE = "btsmartspp_2.5.10.bin";
    final StandInServer server = StandInServer.start();
    final List<String> seen = new CopyOnWriteArrayList<>();
    final BlockingQueue<byte[]> bes = new LinkedBlockingQueue<>();
    OutputStream toPhone;

    @After
    public void tearDown() {
        server.stop();
        LPAVSManager.getInstance(MainApplication.instance).getBtManager().disconnect();
    }

    @Test
    public void startComparesVersionsReusesTheDownloadAndBesChunksWaitForAcks() throws Exception {
        LPAVSOTAManager ota = connectSppHeadset("2.5", "9");
        assertTrue(ota instanceof BESOtaManager);
        CountDownLatch checked = new CountDownLatch(1);
        ota.check(new CheckOTACallback() {
            public void onSuccess(OtaNotifyEntity e) { checked.countDown(); }
            public void onError(Exception e) { }
        });
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        // A downloaded release 2.5.9 is older than 2.5.10 (numerically, not as text): it is downloaded anew.
        OTADownloadManager downloads = OTADownloadManager.getInstance(MainApplication.instance);
        OtaEntity stale = GsonCore.fromJson("{\"project\":\"btsmartspp\",\"remoteMainVersion\":\"2.5\",\"remoteSubVersion\":\"9\","
                + "\"firmwareUrl\":[\"" + StandInServer.BASE + "/vendor/firmware/" + FILE + "\"]}", OtaEntity.class);
        stale.setDownloadSuccess(true);
        downloads.updateOtaEntity(stale);
        ota.start();
        byte[] begin = next(0x01);
        assertTrue(seen.toString(), seen.contains("p0:1.0"));
        File file = new File(downloads.getFirmwarePath("btsmartspp", FILE));
        assertArrayEquals(StandInServer.firmware(FILE), Files.readAllBytes(file.toPath()));
        assertEquals(32 * 1024, le(begin, 1));
        assertTrue(ota.isUpgrading());
        // A refusal fails the upgrade with error 2.
        ack(0x81, 7);
        awaitSeen("e2");
        assertFalse(ota.isUpgrading());

        // The current, downloaded release is reused: no download, and the file on disk is what goes out.
        seen.clear();
        byte[] cached = new byte[1300];
        cached[700] = 42;
        Files.write(file.toPath(), cached);
        ota.start();
        next(0x01);
        ByteArrayBuilder sent = new ByteArrayBuilder();
        ack(0x81, 0);
        for (byte[] chunk; (chunk = next(0))[0] == 0x02; ack(0x82, 0)) {
            assertEquals(sent.size(), le(chunk, 1));
            assertTrue(chunk.length - 5 <= 512);
            sent.add(chunk, 5);
            assertTrue(bes.isEmpty()); // nothing more before the acknowledgement
        }
        assertArrayEquals(cached, sent.bytes());
        ack(0x83, 0);
        awaitSeen("ok");
        assertEquals("[p1:0.39384615, p1:0.7876923, p1:1.0, ok]", seen.toString());

        // stop(): a late acknowledgement sends nothing further.
        ota.start();
        next(0x01);
        ota.stop();
        ack(0x81, 0);
        ShadowLooper.idleMainLooper();
        assertNull(bes.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(ota.isUpgrading());
    }

    LPAVSOTAManager connectSppHeadset(String main, String sub) throws Exception {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LPAVSManager avs = LPAVSManager.getInstance(MainApplication.instance);
        avs.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        SppManager spp = (SppManager) avs.getBtManager();
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothSocket socket = bt.createRfcommSocketToServiceRecord(BtConfig.SPP_UUID);
        readPhone(new DataInputStream(shadowOf(socket).getOutputStreamSink()));
        toPhone = shadowOf(socket).getInputStreamFeeder();
        spp.connect(new SppDevice(spp, bt));
        for (long end = System.currentTimeMillis() + 10000; spp.getState() != 2 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        byte[] json = ("{\"MainVersion\":\"" + main + "\",\"SubVersion\":\"" + sub
                + "\",\"DeviceName\":\"btsmartspp\",\"Project\":\"btsmartspp\"}").getBytes(StandardCharsets.UTF_8);
        toPhone.write(new byte[]{0, (byte) 0x80, (byte) (json.length + 2), (byte) ((json.length + 2) >> 8), 6, (byte) 0x80});
        toPhone.write(json);
        toPhone.flush();
        for (long end = System.currentTimeMillis() + 10000; spp.getLpavsotaManager() == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        LPAVSOTAManager ota = spp.getLpavsotaManager();
        ota.setLPAVSOTAManagerCallback(new LPAVSOTAManagerCallback() {
            public void lpavsOTAUpgrading(int state, float progress) {
                if (progress == 1f || state != 0) seen.add("p" + state + ":" + progress);
            }
            public void lpavsOTAUpgradeSuccess() { seen.add("ok"); }
            public void lpavsOTAUpgradeFailedError(int error) { seen.add("e" + error); }
            public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity entity) { }
        });
        return ota;
    }

    /** The next BES packet's payload from the phone (command 0: any), while the main looper runs. */
    byte[] next(int command) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            byte[] payload = bes.poll(5, TimeUnit.MILLISECONDS);
            if (payload != null && (command == 0 || payload[0] == command)) return payload;
        }
        throw new AssertionError("no packet " + command + " from the phone; seen " + seen);
    }

    /** Plays the headset's reading side: keeps the BES packets (A2 00 LL LL payload), drops the rest. */
    void readPhone(DataInputStream in) {
        new Thread(() -> {
            try {
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    byte[] payload = new byte[(head[2] & 0xFF) | (head[3] & 0xFF) << 8];
                    in.readFully(payload);
                    if (head[0] == (byte) 0xA2) bes.add(payload);
                }
            } catch (IOException end) {
            }
        }, "headset-reader").start();
    }

    void ack(int reply, int status) throws IOException {
        toPhone.write(new byte[]{(byte) 0xA2, (byte) 0x80, 2, 0, (byte) reply, (byte) status});
        toPhone.flush();
    }

    void awaitSeen(String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !seen.contains(what) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(seen.toString(), seen.contains(what));
    }

    static int le(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    static class ByteArrayBuilder extends java.io.ByteArrayOutputStream {
        void add(byte[] b, int from) { write(b, from, b.length - from); }
        byte[] bytes() { return toByteArray(); }
    }
}
