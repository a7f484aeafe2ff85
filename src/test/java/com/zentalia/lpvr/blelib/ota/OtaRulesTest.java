/*
 * Tests the BES firmware upgrade over SPP. start() compares the downloaded release with the
 * server's numerically, reuses a cached file, sends the file in chunks that each wait for an
 * acknowledgement, and reports errors through the callback. connectSppHeadset() publishes release
 * 2.5 / 10, connects a headset that reports 2.5 / 9, and records callback events in `seen`. The
 * test answers with ack() and reads the app's packets with next(); each step after the first
 * depends on the state the previous one left.
 */
package com.zentalia.lpvr.blelib.ota;

import static org.junit.Assert.*;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Versions in start(), the cached download, BES chunks and their acknowledgements. */
@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {
    static final String FILE = "zbudsspp_2.5.10.bin";
    /**
     * Started for each test instance and stopped in tearDown.
     */
    final StandInServer server = StandInServer.start();
    /**
     * Progress events are kept only at 1.0 or with a non-zero state, written as
     * p<state>:<progress>, alongside ok and e<error>.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    Headset h;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startComparesVersionsReusesTheDownloadAndBesChunksWaitForAcks() throws Exception {
        LPAVSOTAManager ota = connectSppHeadset();
        assertTrue(ota instanceof BESOtaManager);
        CountDownLatch checked = new CountDownLatch(1);
        ota.check(new CheckOTACallback() {
            public void onSuccess(OtaNotifyEntity e) { checked.countDown(); }
            public void onError(Exception e) { }
        });
        // start() follows only after check() has succeeded, within 10 s.
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        // A downloaded release 2.5.9 is older than 2.5.10 (numerically, not as text): it is downloaded anew.
        OTADownloadManager downloads = OTADownloadManager.getInstance(MainApplication.instance);
        OtaEntity stale = GsonCore.fromJson("{\"project\":\"zbudsspp\",\"remoteMainVersion\":\"2.5\",\"remoteSubVersion\":\"9\","
                + "\"firmwareUrl\":[\"" + StandInServer.BASE + "/vendor/firmware/" + FILE + "\"]}", OtaEntity.class);
        stale.setDownloadSuccess(true);
        // Records 2.5 / 9 as successfully downloaded; start() must still download 2.5 / 10, and
        // p0:1.0 shows that the download finished.
        downloads.updateOtaEntity(stale);
        ota.start();
        byte[] begin = next(0x01);
        assertTrue(seen.toString(), seen.contains("p0:1.0"));
        File file = new File(downloads.getFirmwarePath("zbudsspp", FILE));
        assertArrayEquals(StandInServer.firmware(FILE), Files.readAllBytes(file.toPath()));
        // Bytes 1 to 3 of the begin payload, read as a 24-bit little-endian value, must be 32768.
        assertEquals(32 * 1024, begin[1] & 0xFF | (begin[2] & 0xFF) << 8 | (begin[3] & 0xFF) << 16);
        assertTrue(ota.isUpgrading());
        // A refusal fails the upgrade with error 2.
        ack(0x81, 7);
        awaitSeen("e2");
        assertFalse(ota.isUpgrading());

        // The current, downloaded release is reused: no download; the file on disk goes out.
        seen.clear();
        // A marked 1300-byte file replaces the download, so the bytes that go out can only have
        // come from the disk.
        byte[] cached = new byte[1300];
        cached[700] = 42;
        Files.write(file.toPath(), cached);
        ota.start();
        next(0x01);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        ack(0x81, 0);
        // Loops over chunks (command 0x02) and acknowledges each with 0x82; the first packet with
        // another command ends the loop. For 1300 bytes the chunks carry 512, 512 and 276 bytes.
        for (byte[] chunk; (chunk = next(0))[0] == 0x02; ack(0x82, 0)) {
            // Bytes 1 and 2 hold the chunk's offset, little-endian, and the data starts at byte 5.
            assertEquals(sent.size(), chunk[1] & 0xFF | (chunk[2] & 0xFF) << 8);
            assertTrue(chunk.length - 5 <= 512);
            sent.write(chunk, 5, chunk.length - 5);
            assertFalse(h.writes.stream().anyMatch(p -> p[0] == (byte) 0xA2)); // nothing more before the acknowledgement
        }
        assertArrayEquals(cached, sent.toByteArray());
        ack(0x83, 0);
        awaitSeen("ok");
        // Progress after each chunk: 512/1300 = 0.39384615, 1024/1300 = 0.7876923, then 1.0.
        assertEquals("[p1:0.39384615, p1:0.7876923, p1:1.0, ok]", seen.toString());

        // stop(): a late acknowledgement sends nothing further (the keep-alive answer comes after it).
        ota.start();
        next(0x01);
        ota.stop();
        ack(0x81, 0);
        // The keep-alive request is answered after the late ack has been handled, so the loop
        // below sees every write the ack could have caused.
        h.send(Headset.reply(8, new byte[0]));
        byte[] w;
        while (!Arrays.equals(InstructionConstants.KEEP_ALIVE, w = h.awaitWrite())) assertNotEquals((byte) 0xA2, w[0]);
        assertFalse(ota.isUpgrading());

        // A dropped link during the upgrade is error 4.
        ota.start();
        next(0x01);
        ack(0x81, 0);
        next(0x02);
        // The link drops after the first chunk, before that chunk is acknowledged.
        h.drop();
        awaitSeen("e4");
    }

    LPAVSOTAManager connectSppHeadset() throws Exception {
        // The server offers 2.5 / 10 with this file, while the headset below reports 2.5 / 9.
        server.putRelease("zbudsspp", "2.5", "10", "2026-12-01", FILE);
        LPAVSManager.getInstance(MainApplication.instance).setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        h = new Headset("00:11:22:AA:BB:DD", "ZBuds SPP");
        h.adapterOn();
        h.rfcomm();
        h.hfpConnect();
        assertEquals(0, h.connect("{\"DeviceName\":\"ZBuds SPP\",\"Project\":\"zbudsspp\",\"MainVersion\":\"2.5\",\"SubVersion\":\"9\"}"));
        LPAVSOTAManager ota = Headset.bt().getLpavsotaManager();
        ota.setLPAVSOTAManagerCallback(new LPAVSOTAManagerCallback() {
            public void lpavsOTAUpgrading(int state, float progress) {
                // Intermediate progress at state 0 is skipped, which keeps `seen` short enough to
                // compare as a whole.
                if (progress == 1f || state != 0) seen.add("p" + state + ":" + progress);
            }
            public void lpavsOTAUpgradeSuccess() { seen.add("ok"); }
            public void lpavsOTAUpgradeFailedError(int error) { seen.add("e" + error); }
            public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity entity) { }
        });
        return ota;
    }

    /** The payload of the next BES packet [A2 00 lenLo lenHi payload]: any (0) or that command. */
    byte[] next(int command) {
        while (true) {
            byte[] p = h.awaitWrite();
            // Skips writes that are not A2 packets; the returned payload starts at the command
            // byte.
            if (p[0] == (byte) 0xA2 && (command == 0 || p[4] == command)) return Arrays.copyOfRange(p, 4, p.length);
        }
    }

    void ack(int reply, int status) throws Exception {
        // A2 80, length 2 little-endian, then the reply and the status.
        h.send(new byte[]{(byte) 0xA2, (byte) 0x80, 2, 0, (byte) reply, (byte) status});
    }

    void awaitSeen(String what) {
        // Waits with Headset.await, which moves the looper clock.
        Headset.await(() -> seen.contains(what));
    }
}
