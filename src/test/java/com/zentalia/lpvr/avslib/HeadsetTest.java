package com.zentalia.lpvr.avslib;

import static com.zentalia.lpvr.blelib.instruction.InstructionConstants.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.standin.StandInServer;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A voice request from the BLE headset (Opus), and the headset protocol. */
public class HeadsetTest extends VoiceBase {

    /**
     * Powers the adapter, connects HFP and starts advertising, in that order. It then hands the
     * headset to connected with the names it should be found under and returns the linked headset.
     */
    private Headset connectBle() throws Exception {
        transport(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset h = new Headset("00:11:22:AA:BB:CC", "ZBuds");
        h.adapterOn();
        h.hfpConnect();
        h.advertise(3124);
        return connected(h, "ZBuds", "zbuds");
    }

    private static List<Integer> speechStates(Headset h) {
        // Keeps only writes whose first byte is the speech-state command and reads the state from
        // index 4. A write {SPEECH_STATE[0], …, 2} yields 2, and the list keeps write order.
        return h.writes.stream().filter(w -> w[0] == SPEECH_STATE[0]).map(w -> (int) w[4]).collect(Collectors.toList());
    }

    @Test
    public void voiceRequestWithOpusAudio() throws Exception {
        login();
        Headset h = connectBle();
        List<Integer> states = new ArrayList<>();
        // The proxy answers every listener call. The && records args[0] only for
        // zentaLiaAVSSpeechStateChange, so other callbacks leave states untouched.
        m.registerAVSListener((AVSListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AVSListener.class},
                (proxy, method, args) -> method.getName().equals("zentaLiaAVSSpeechStateChange") && states.add((Integer) args[0])));
        h.notify(BLE_TALK_DOWN);
        awaitCommand(h, BLE_START_RECORD);
        awaitRunning(true);
        // 15 loud, 35 quiet frames, two a packet: the stand-in hears the speech end and sends StopCapture
        byte[] frames = opus(15, 35);
        // At 40 bytes a frame, the 50 frames make 2000 bytes, sent as 25 packets of 80: 0–80,
        // 80–160, …, 1920–2000.
        for (int i = 0; i < frames.length; i += 80) {
            h.notify(packet(frames, i, i + 80));
        }
        awaitRunning(false);
        assertFalse(m.recognizeTimedOut);
        int uploaded = event("Recognize").audio.length;
        // Each frame decodes to 640 bytes, so 45 to 50 frames is 28800 to 32000 bytes. That is all
        // 15 loud frames plus 30 to 35 quiet ones, so the upload may end anywhere in the last five
        // frames.
        assertTrue(uploaded >= 45 * 640 && uploaded <= 50 * 640);
        event("SpeechStarted");
        Headset.await(() -> count("SpeechFinished") == 1);
        assertEquals(List.of(1, 2, 3, 0), states);
        // The headset writes may trail the listener, so this waits for all four before comparing
        // the two sequences.
        Headset.await(() -> speechStates(h).size() == 4);
        assertEquals(states, speechStates(h));
        assertTrue(h.writes.stream().anyMatch(w -> w[0] == BLE_STOP_RECORD[0]));
    }

    @Test
    public void headsetProtocol() throws Exception {
        login();
        Headset h = connectBle();
        // on connect: account, notification, alert, network (1: AVS reached) and speech state
        Headset.await(() -> h.writes.stream().filter(w -> w.length > 4 && w[4] == (w[0] == NETWORK_STATE[0] ? 1 : 0)).map(w -> w[0])
                .collect(Collectors.toSet()).containsAll(List.of(ACCOUNT_STATE[0], NOTIFICATION_STATE[0], ALERT_STATE[0], NETWORK_STATE[0], SPEECH_STATE[0])));

        h.notify(HANDSHAKE_REQUEST);
        awaitCommand(h, HANDSHAKE_RESPONSE);

        AudioManager audio = (AudioManager) m.context.getSystemService(Context.AUDIO_SERVICE);
        h.notify(new byte[]{0x0B, (byte) 0x80, 0x01, 0x00, 8});
        // The last byte, 8, is scaled over 15 steps to the music stream's range. With a maximum of
        // 30 the expected volume is 8 * 30 / 15 = 16, and integer division rounds down.
        assertEquals(8 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        server.pushDirective(StandInServer.directive("Alerts", "SetAlert",
                "{\"token\":\"alarm-1\",\"type\":\"ALARM\",\"scheduledTime\":\"2020-01-01T00:00:00Z\"}"));
        // The scheduled time is already past, and the alert is expected to become active without
        // advancing any clock.
        await(() -> m.getPlayer().isAlertActive());
        h.notify(new byte[]{0x13, (byte) 0x80, 0x00, 0x00});
        // This is checked right after notify, with no wait, so the stop key must take effect
        // before notify returns.
        assertFalse(m.getPlayer().isAlertActive());
        assertTrue(event("AlertStopped").json.contains("alarm-1"));

        // Closing and reopening Opus each send their own command to the headset, checked in that
        // order.
        m.closeOpus();
        awaitCommand(h, CLOSE_OPUS);
        m.openOpus();
        awaitCommand(h, OPEN_OPUS);
    }
}
