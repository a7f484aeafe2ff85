/*
 * Drives the Bluetooth React Native module end to end under Robolectric, with a Headset object
 * playing the device side: scan, connect, device information requests, a state query and a
 * disconnect. Events sent to JavaScript are captured as name-plus-data strings, and callback
 * answers are captured as strings. Both are then checked for content, and the answers also for
 * order.
 */
package com.dramevex;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Bluetooth from JavaScript through LPAVSBTManagerRN, with an SPP headset. */
@RunWith(RobolectricTestRunner.class)
public class LPAVSBTManagerRNTest {
    @Test
    public void bluetoothFromJs() throws Exception {
        // Selects SPP on the manager before anything else runs, matching the rfcomm link the
        // headset opens later.
        LPAVSManager.getInstance(MainApplication.instance).setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        List<String> events = new CopyOnWriteArrayList<>(), answers = new CopyOnWriteArrayList<>();
        ReactApplicationContext ctx = new ReactApplicationContext(MainApplication.instance);
        // Replaces the JS event emitter, so every emit lands in events as the name, a space, then
        // the data's string form.
        ctx.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> events.add(name + " " + data));
        LPAVSBTManagerRN bt = (LPAVSBTManagerRN) MainApplication.instance.getPackages().get(0).createNativeModules(ctx)
                .stream().filter(m -> m instanceof LPAVSBTManagerRN).findFirst().get();
        ctx.onHostResume(null);
        Headset h = new Headset("00:11:22:AA:BB:EE", "ZBuds SPP");
        h.adapterOn();
        String note = "LPAVSMessageNoteNotify {\"type\":\"normal\",\"message\":\"[BLE] ";

        bt.scan();
        h.discover();
        bt.stopScan();
        Headset.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(events.contains(note + "StartScan\"}"));
        assertTrue(events.contains("LPVSBTManagerDiscoverPeripheralsNotify {\"name\":\"ZBuds SPP\",\"identifier\":\"00:11:22:AA:BB:EE\"}"));
        assertTrue(events.contains(note + "StopScan\"}"));

        h.rfcomm();
        bt.connectPeripheralWithUUID("00:11:22:AA:BB:EE");
        // Waits until the module writes the connected command to the headset, so the link is up
        // before information is requested.
        h.awaitWrite(InstructionConstants.CONNECTED_COMMAND);
        bt.getDeviceInformation(args -> answers.add(String.valueOf(args[1])));
        // A plain-text reply comes before the real information, and the first answer expected
        // below is the all-Unknow record.
        h.send(Headset.reply(6, "no information".getBytes()));
        h.sendInfo("{\"DeviceName\":\"ZBuds SPP\",\"Project\":\"zbudsspp\",\"MainVersion\":\"2.1\",\"SubVersion\":\"4\"}");
        // Waits for state 0 to be emitted, then also requires state 2 among the events.
        Headset.await(() -> events.contains("LPVSBTManagerStateChangeNotify 0"));
        assertTrue(events.contains("LPVSBTManagerStateChangeNotify 2"));
        // Before the OTA module exists JS is still answered, and the module gets the information once it does.
        LPAVSOTAManagerRN ota = LPAVSOTAManagerRN.getInstance();
        // Clears the singleton so the request runs as if the OTA module did not exist, then
        // restores it before the looper is idled.
        ReflectionHelpers.setStaticField(LPAVSOTAManagerRN.class, "mInstance", null);
        bt.getDeviceInformation(args -> answers.add(String.valueOf(args[1])));
        ReflectionHelpers.setStaticField(LPAVSOTAManagerRN.class, "mInstance", ota);
        // Runs main-looper tasks due within 500 ms, so any posted delivery happens before the
        // field check.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull(ReflectionHelpers.getField(ota, "deviceInformation"));
        bt.getState(args -> answers.add("state " + args[0]));
        // Expects exactly three answers in this order; the Project key sent by the headset does
        // not appear in the JSON returned to JS.
        assertEquals(List.of("{\"DeviceName\":\"Unknow\",\"MainVersion\":\"Unknow\",\"SubVersion\":\"Unknow\"}",
                "{\"DeviceName\":\"ZBuds SPP\",\"MainVersion\":\"2.1\",\"SubVersion\":\"4\"}", "state 0"), answers);

        bt.disconnect();
        // Waits for state 1 after the disconnect request.
        Headset.await(() -> events.contains("LPVSBTManagerStateChangeNotify 1"));
    }
}
