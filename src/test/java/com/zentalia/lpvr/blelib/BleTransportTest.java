package com.zentalia.lpvr.blelib;

import static org.junit.Assert.*;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** J11: HFP gives the MAC, the advert is found, GATT comes up, the split device information gives state 0. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Headset.RealSleep.class)
public class BleTransportTest {
    @Test
    public void connectsOverBle() throws Exception {
        ShadowLog.stream = System.out;
        Headset h = new Headset("00:11:22:AA:BB:CC", "ZBuds");
        h.adapterOn();
        h.hfpConnect();
        assertEquals(1, Headset.bt().getState());
        h.advertise(3124);
        assertArrayEquals(InstructionConstants.CONNECTED_COMMAND, h.awaitWrite());
        assertEquals(185, h.mtu);
        assertEquals(1, h.notificationsEnabled);
        h.sendInfo("{\"DeviceName\":\"ZBuds\",\"Project\":\"zbuds\",\"MainVersion\":\"2.1\",\"SubVersion\":\"4\"}");
        Headset.await(() -> Headset.bt().getState() == 0);
        assertEquals("zbuds", LPAVSManager.getInstance(MainApplication.instance).getCurrentProject());
        assertTrue(Headset.bt().getLpavsotaManager() instanceof ActionOtaManager);
    }
}
