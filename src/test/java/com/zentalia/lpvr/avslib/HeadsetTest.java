package com.zentalia.lpvr.avslib;

import static com.zentalia.lpvr.blelib.instruction.InstructionConstants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.standin.StandInServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** J5 from the BLE headset (Opus) and J8, the headset protocol. */
public class HeadsetTest extends VoiceBase {

    private Headset connectBle() throws Exception {
        transport(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset h = new Headset("00:11:22:AA:BB:CC", "ZBuds");
        h.adapterOn();
        h.hfpConnect();
        h.advertise(3124);
        assertArrayEquals(CONNECTED_COMMAND, h.awaitWrite());
        h.sendInfo("{\"DeviceName\":\"ZBuds\",\"Project\":\"zbuds\",\"MainVersion\":\"2.1\",\"SubVersion\":\"4\"}");
        Headset.await(() -> Headset.bt().getState() == 0);
        await(() -> network() != 0); // the device information reopens the downchannel
        return h;
    }

    /** Skips the headset's writes up to the next `command`. */
    static void awaitCommand(Headset h, byte[] command) {
        byte[] w;
        do {
            w = h.awaitWrite();
        } while (w[0] != command[0]);
        assertArrayEquals(command, w);
    }

    private static List<Integer> speechStates(Headset h) {
        List<Integer> states = new ArrayList<>();
        h.writes.forEach(w -> {
            if (w[0] == SPEECH_STATE[0]) {
                states.add((int) w[4]);
            }
        });
        return states;
    }

    @Test
    public void voiceRequestWithOpusAudio() throws Exception {
        login();
        Headset h = connectBle();
        List<Integer> states = new ArrayList<>();
        m.registerAVSListener(new AVSListener() {
            public void zentaLiaAVSMessageCome(LPAVSMessage message) {
            }

            public void zentaLiaAVSSpeechStateChange(int state) {
                states.add(state);
            }

            public void lpAvsRecorderModeRecord() {
            }

            public void lpAvsRecorderModePlayback() {
            }

            public void recordMeterLevel(float level) {
            }
        });
        h.notify(BLE_TALK_DOWN);
        awaitCommand(h, BLE_START_RECORD);
        awaitRunning(true);
        // 15 loud, 35 quiet frames, two a packet: the stand-in hears the speech end and sends StopCapture
        byte[] frames = opus(15, 35);
        for (int i = 0; i < frames.length; i += 80) {
            h.notify(packet(frames, i, i + 80));
        }
        awaitRunning(false);
        assertFalse(m.recognizeTimedOut);
        int uploaded = event("Recognize").audio.length;
        assertTrue(uploaded >= 45 * 640 && uploaded <= 50 * 640);
        event("SpeechStarted");
        Headset.await(() -> count("SpeechFinished") == 1);
        assertEquals(List.of(1, 2, 3, 0), states);
        Headset.await(() -> speechStates(h).size() == 4);
        assertEquals(states, speechStates(h));
        assertTrue(h.writes.stream().anyMatch(w -> w[0] == BLE_STOP_RECORD[0]));
    }

    @Test
    public void headsetProtocol() throws Exception {
        login();
        Headset h = connectBle();
        // on connect: account, notification, alert, network (1: AVS reached) and speech state
        Set<Byte> reports = new HashSet<>();
        Headset.await(() -> {
            byte[] w = h.writes.poll();
            if (w != null && w[4] == (w[0] == NETWORK_STATE[0] ? 1 : 0)) {
                reports.add(w[0]);
            }
            return reports.size() == 5;
        });
        assertEquals(Set.of(ACCOUNT_STATE[0], NOTIFICATION_STATE[0], ALERT_STATE[0], NETWORK_STATE[0], SPEECH_STATE[0]), reports);

        h.notify(HANDSHAKE_REQUEST);
        awaitCommand(h, HANDSHAKE_RESPONSE);

        AudioManager audio = (AudioManager) m.context.getSystemService(Context.AUDIO_SERVICE);
        h.notify(new byte[]{0x0B, (byte) 0x80, 0x01, 0x00, 8});
        assertEquals(8 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        server.pushDirective(StandInServer.directive("Alerts", "SetAlert",
                "{\"token\":\"alarm-1\",\"type\":\"ALARM\",\"scheduledTime\":\"2020-01-01T00:00:00Z\"}"));
        await(() -> m.getPlayer().isAlertActive());
        h.notify(new byte[]{0x13, (byte) 0x80, 0x00, 0x00});
        assertFalse(m.getPlayer().isAlertActive());
        assertTrue(event("AlertStopped").json.contains("alarm-1"));

        m.closeOpus();
        awaitCommand(h, CLOSE_OPUS);
        m.openOpus();
        awaitCommand(h, OPEN_OPUS);
    }
}
