/*
 * Drives the app's BLE connection with the Headset helper. A scan sees an advert, and connect()
 * answers the app's first GATT write with device information and returns the manager state that
 * follows. The first run connects without a server. The second run needs StandInServer for the
 * check made from MainVersion 3.0 with a 6-character uuid.
 */
package com.zentalia.lpvr.blelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ble.BleConfig;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BLE transport over GATT, with the advert's customer-id filter and the MAC (licence) check, which the stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
public class BleTransportTest {
    Headset h = new Headset("00:11:22:AA:BB:CC", "ZBuds");

    /**
     * Starts the scan before advertising, because advertise() only reaches scans that are already
     * active; a negative customerId leaves the id out of the advert.
     */
    int connect(int customerId, String main, String uuid) throws Exception {
        Headset.bt().startScan();
        h.advertise(customerId);
        return h.connect("{\"DeviceName\":\"ZBuds\",\"Project\":\"zbuds\",\"MainVersion\":\"" + main + "\",\"SubVersion\":\"4\",\"uuid\":\"" + uuid + "\"}");
    }

    @Test
    public void connectsOverBle() throws Exception {
        h.adapterOn();
        h.hfpConnect();
        assertEquals(1, Headset.bt().getState());
        // With a customer id that does not match, the state moves to 3 and no GATT link is opened.
        h.advertise(3125); // customer_id is 3124
        assertEquals(3, Headset.bt().getState());
        assertNull(h.gatt);

        h.dropNext = true; // the first link drops before discovery; the retry connects, and the dropped handle is closed
        assertEquals(0, connect(3124, "2.9", "A1B2C3")); // below 3.0: no MAC check
        assertTrue(shadowOf(h.dropped).isClosed());
        // The helper's GATT callback records the MTU the app negotiated.
        assertEquals(185, h.mtu);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, h.notifyChar.getDescriptor(BleConfig.getDescriptorUuid()).getValue());
        assertEquals("zbuds", LPAVSManager.getInstance(MainApplication.instance).getCurrentProject());
        assertTrue(Headset.bt().getLpavsotaManager() instanceof ActionOtaManager);
        Headset.bt().disconnect();
        Headset.await(() -> Headset.bt().getState() == 1);

        // The server runs only for the second part, where the check reaches it, and it is stopped
        // even if an assert fails.
        StandInServer server = StandInServer.start();
        try {
            assertEquals(3, connect(-1, "3.0", "A1B2C3")); // no customer id: connects; 6-char uuid: MAC check refused
            assertFalse(shadowOf(h.gatt).isConnected());
            assertEquals(0, connect(3124, "3.1", "0123456789ABCDEF01234567")); // 24-char uuid: no check
        } finally {
            server.stop();
        }
    }
}
