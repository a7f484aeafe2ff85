/*
 * Runs the SPP path end to end with Headset. It covers discovery reports, connects refused or
 * accepted by project and name, frames split and joined across socket writes, and a second connect
 * after the link drops. The listener registered on the Bluetooth manager collects the found
 * devices and the data packets it hands on. Each connect attempt needs a fresh rfcomm() before the
 * app connects, which reconnect() provides.
 */
package com.zentalia.lpvr.blelib;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.ota.*;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SPP transport over RFCOMM: discovery, device_list.json matching (project, else name), split and joined packets, drop, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class SppTransportTest {
    Headset h;

    int info(String project, String name, String more) throws Exception {
        // Extra JSON members go in `more`, which starts with a comma when given.
        return h.connect("{\"DeviceName\":\"" + name + "\",\"Project\":\"" + project + "\",\"MainVersion\":\"2.1\"" + more + "}");
    }

    int reconnect(String project, String name, String more) throws Exception {
        // rfcomm() comes before reConnect because a closed shared socket cannot reconnect.
        h.rfcomm();
        Headset.bt().reConnect();
        return info(project, name, more);
    }

    @Test
    public void connectsOverSpp() throws Exception {
        LPAVSManager.getInstance(MainApplication.instance).setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        h = new Headset("00:11:22:AA:BB:DD", "ZBuds SPP");
        List<String> found = new CopyOnWriteArrayList<>();
        List<BaseDevice> devices = new CopyOnWriteArrayList<>();
        List<byte[]> data = new CopyOnWriteArrayList<>();
        Headset.bt().registerListener(new DeviceListener() {
            public void onFound(BaseDevice d) {
                found.add(d.getName() + "@" + d.getAddress());
                devices.add(d);
            }

            public void onDataReceived(byte[] b) {
                data.add(b);
            }
        });
        h.adapterOn();
        h.bond();
        Headset.bt().startScan();
        Headset.bt().startScan(); // cancels the first discovery, whose end comes while the second runs
        // The end of the first discovery, which arrives while the second one runs.
        Headset.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        h.discover(); // the bonded device, then the found one
        // The same device is reported twice, once as bonded and once as found.
        assertEquals(Collections.nCopies(2, "ZBuds SPP@00:11:22:AA:BB:DD"), found);

        h.rfcomm();
        h.hfpConnect();
        assertEquals(3, info("other", "ZBuds SPP", "")); // an unlisted project; the name is not looked at
        assertEquals(3, reconnect("", "Other", ""));
        assertEquals(0, reconnect("", "ZBuds SPP", "")); // no project: matched by name
        assertTrue(Headset.bt().getLpavsotaManager() instanceof BESOtaManager);

        // k is a reply with an empty payload (8 bytes), a is a 5-byte frame with length field 1,
        // and b is a 4-byte frame with length field 0.
        byte[] k = Headset.reply(8, new byte[0]), a = {0x30, (byte) 0x80, 1, 0, 7}, b = {0x31, (byte) 0x80, 0, 0};
        // Three chunks: k's first 3 bytes; k's last 5 bytes with a's first byte; a's last 4 bytes
        // with all of b. The app therefore has to join split frames and split joined ones.
        h.send(Arrays.copyOf(k, 3), new byte[]{k[3], k[4], k[5], k[6], k[7], a[0]}, new byte[]{a[1], a[2], a[3], a[4], b[0], b[1], b[2], b[3]});
        // k draws a KEEP_ALIVE write, and only a and b reach onDataReceived.
        h.awaitWrite(InstructionConstants.KEEP_ALIVE);
        Headset.await(() -> data.size() == 2);
        assertArrayEquals(a, data.get(0));
        assertArrayEquals(b, data.get(1));

        h.drop();
        Headset.await(() -> Headset.bt().getState() == 1);
        h.rfcomm(); // two connects for one headset (its bonded and found reports), the second while the first runs
        Headset.bt().connect(devices.get(0));
        // The pause lets the first connect get under way before the second one starts.
        Thread.sleep(400);
        Headset.bt().connect(devices.get(1));
        // A listed project with Hardware "actions" gives ActionOtaManager, where the name-matched
        // connect above gave BESOtaManager.
        assertEquals(0, info("zbudsspp", "x", ",\"Hardware\":\"actions\""));
        assertTrue(Headset.bt().getLpavsotaManager() instanceof ActionOtaManager);
    }
}
