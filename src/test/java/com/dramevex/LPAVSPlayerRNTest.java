/*
 * Plays a track list through the JS player module against a StandInServer session. The module
 * comes from the first package under a React context whose emitter records "name data" strings,
 * and the manager is logged in through LPAVSPlayerTest. Each step waits on an emitted state and
 * the current title before checking the module's answers. Later steps check volume against the
 * audio stream and server events, and a headset talk-down stopping an alert.
 */
package com.dramevex;

import static com.dramevex.LPAVSOTAManagerRNTest.call;
import static com.zentalia.lpvr.avslib.VoiceBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayerTest;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player from JavaScript, against the stand-in's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class LPAVSPlayerRNTest {

    private static String title() {
        // Null when nothing is loaded; otherwise the title key of the info map.
        return MainApplication.instance.getCurrentMusicInfo() == null ? null
                : (String) MainApplication.instance.getCurrentMusicInfo().toHashMap().get("title");
    }

    @Test
    public void playerFromJavaScript() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // Synchronized because the emitter adds from other threads while await polls contains.
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            ReactApplicationContext context = new ReactApplicationContext(MainApplication.instance);
            context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                    (name, data) -> events.add(name + " " + data));
            LPAVSPlayerRN js = null;
            for (NativeModule module : MainApplication.instance.getPackages().get(0).createNativeModules(context)) {
                if (module instanceof LPAVSPlayerRN) js = (LPAVSPlayerRN) module;
            }
            context.onHostResume(null);
            LPAVSManager manager = LPAVSPlayerTest.logIn(server);
            // Effectively final copy for the method references below.
            LPAVSPlayerRN player = js;

            player.play();
            // State 1 is playing, and the first track is expected to be Tone A4.
            await(() -> events.contains("LPVSPlayerStateChangeNotify 1") && "Tone A4".equals(title()));
            assertEquals(true, call(player::getIsPlaying));
            assertEquals(5000, call(player::getDuration));
            assertTrue(call(player::getCurrentTime) instanceof Integer);

            // Cleared so the next wait cannot match the state-1 event of the previous track.
            events.clear();
            player.next();
            await(() -> events.contains("LPVSPlayerStateChangeNotify 1") && "Tone C#5".equals(title()));
            assertEquals(true, call(player::getIsPlaying));

            player.pause();
            await(() -> events.contains("LPVSPlayerStateChangeNotify 3"));
            assertEquals(3, call(player::getState));

            // Cleared so awaitEvent finds the VolumeChanged caused by this call.
            server.clearEvents();
            player.setVolume(8);
            assertEquals(8, LPAVSPlayerTest.audio(manager).getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(8, call(player::getVolume));
            assertNotNull(server.awaitEvent("Speaker", "VolumeChanged", 20000));

            // An alarm scheduled for the current moment becomes active at once.
            server.pushDirective(StandInServer.directive("Alerts", "SetAlert", "{\"token\":\"now\",\"type\":\"ALARM\","
                    + "\"scheduledTime\":\"" + LPAVSPlayerTest.at(System.currentTimeMillis()) + "\"}"));
            await(manager.getPlayer()::isAlertActive);
            // The manager's private headset listener, reached by reflection so the talk-down
            // instruction enters as if the headset sent it. It stops the alert, and the server
            // hears AlertStopped.
            DeviceListener headset = ReflectionHelpers.getField(manager, "deviceListener");
            headset.onDataReceived(InstructionConstants.BLE_TALK_DOWN);
            assertFalse(manager.getPlayer().isAlertActive());
            assertNotNull(server.awaitEvent("Alerts", "AlertStopped", 20000));
        } finally {
            server.stop();
        }
    }
}
