package com.zentalia.lpvr.avslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** J5: a voice request from the BLE headset with Opus audio, answered by the stand-in AVS. */
public class VoiceRequestTest extends VoiceBase {

    static Headset connectBle(VoiceBase test) throws Exception {
        test.transport(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        Headset h = new Headset("00:11:22:AA:BB:CC", "ZBuds");
        h.adapterOn();
        h.hfpConnect();
        h.advertise(3124);
        assertArrayEquals(InstructionConstants.CONNECTED_COMMAND, h.awaitWrite());
        h.sendInfo("{\"DeviceName\":\"ZBuds\",\"Project\":\"zbuds\",\"MainVersion\":\"2.1\",\"SubVersion\":\"4\"}");
        Headset.await(() -> Headset.bt().getState() == 0);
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

    /** The speech states the headset was sent, in order. */
    static List<Integer> speechStates(Headset h) {
        List<Integer> states = new ArrayList<>();
        for (byte[] w : h.writes) {
            if (w[0] == InstructionConstants.SPEECH_STATE[0]) {
                states.add((int) w[4]);
            }
        }
        return states;
    }

    @Test
    public void talkKeyOpusAudioAnswerSpoken() throws Exception {
        login();
        Headset h = connectBle(this);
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
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        h.notify(InstructionConstants.BLE_TALK_DOWN);
        awaitCommand(h, InstructionConstants.BLE_START_RECORD);
        await(() -> m.getSpeechSender().isRunning());
        // 15 loud then 35 quiet frames, two frames a packet: the stand-in hears the end of speech
        byte[] frames = opus(15, 35);
        for (int i = 0; i < frames.length; i += 80) {
            h.notify(packet(frames, i, i + 80));
        }
        await(() -> !m.getSpeechSender().isRunning());
        assertFalse(m.recognizeTimedOut);
        byte[] audio = event("Recognize").audio;
        assertTrue(audio.length >= 45 * 640 && audio.length <= 50 * 640);
        event("SpeechStarted");
        Headset.await(() -> count("SpeechFinished") == 1);
        assertEquals(List.of(1, 2, 3, 0), states);
        Headset.await(() -> speechStates(h).size() == 4);
        assertEquals(states, speechStates(h));
        assertTrue(h.writes.stream().anyMatch(w -> w[0] == InstructionConstants.BLE_STOP_RECORD[0]));
    }
}
