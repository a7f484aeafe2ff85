package com.zentalia.lpvr.avslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zentalia.linkplaysbc.SbcDecoder;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.speechutils.DeviceRecorder;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.standin.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

/** J5 without the headset, and the rules the voice request rests on. */
public class LPAVSManagerTest extends VoiceBase {

    @Test
    public void initiatorChoice() throws Exception {
        login();
        m.setProfile("FAR_FIELD");
        Map<?, ?> i = (Map<?, ?>) recognize(() -> m.sendAudioRequest(true), 0).payload.get("initiator");
        assertEquals("WAKEWORD", i.get("type"));
        assertTrue(i.containsKey("payload"));
        i = (Map<?, ?>) recognize(() -> m.sendAudioRequest(false), 0).payload.get("initiator");
        assertEquals("TAP", i.get("type"));
        assertFalse(i.containsKey("payload"));
        // an ExpectSpeech's initiator wins over TAP, once
        Initiator given = new Initiator();
        given.setType("WAKEWORD");
        m.startRecognizeWithInitiator(given);
        assertEquals("WAKEWORD", ((Map<?, ?>) recognize(() -> feed(InstructionConstants.BLE_START_RECORD), 0).payload.get("initiator")).get("type"));
        assertEquals("TAP", ((Map<?, ?>) recognize(() -> m.sendAudioRequest(false), 0).payload.get("initiator")).get("type"));
        m.setProfile("NEAR_FIELD");
        Map<String, Object> near = recognize(() -> m.sendAudioRequest(false), 0).payload;
        assertEquals("NEAR_FIELD", near.get("profile"));
        assertNull(near.get("initiator"));
    }

    @Test
    public void msbcFromTheHeadsetIsUploaded() throws Exception {
        login();
        byte[] msbc = resource("tone.msbc"), pcm = resource("tone.pcm");
        ReflectionHelpers.setField(m.getBtManager(), "sbc", true);
        m.initDecodeData(57);
        ReflectionHelpers.<SbcDecoder>getField(m, "sbcDecoder").init();
        try {
            byte[] audio = recognize(() -> m.sendAudioRequest(false), 960, packet(msbc, 0, 100), packet(msbc, 100, 228)).audio;
            assertEquals(960, audio.length);
            for (int i = 0; i < 960; i += 2) {
                int ref = (short) ((pcm[i] << 8) | (pcm[i + 1] & 0xFF));
                assertEquals(ref, (short) ((audio[i] & 0xFF) | (audio[i + 1] << 8)), 4);
            }
        } finally {
            ReflectionHelpers.setField(m.getBtManager(), "sbc", false);
            m.initDecodeData(40);
        }
    }

    private static byte[] resource(String name) throws Exception {
        try (java.io.InputStream in = SbcDecoder.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void promptsWhenNotLoggedInOrAvsUnreachable() throws Exception {
        ShadowSoundPool pool = shadowOf(m.soundPool);
        feed(InstructionConstants.BLE_TALK_DOWN);
        assertTrue(pool.wasResourcePlayed(R.raw.no_login));
        login();
        server.closeDownchannels();
        await(() -> network() == 0);
        feed(InstructionConstants.BLE_TALK_DOWN);
        assertTrue(pool.wasResourcePlayed(R.raw.lostconnect));
        assertFalse(m.getSpeechSender().isRunning());
        assertTrue(server.events().isEmpty());
    }

    @Test
    public void handsFreeWakeWordStartsAFarFieldRequest() throws Exception {
        login();
        microphone();
        try {
            m.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE);
            StandInServer.Event far = recognize(m::initTrulyHandsfree, 1);
            assertEquals("FAR_FIELD", far.payload.get("profile"));
            assertEquals("WAKEWORD", ((Map<?, ?>) far.payload.get("initiator")).get("type"));
            assertTrue(far.audio.length > 0);
        } finally {
            m.setProfile("NEAR_FIELD");
            m.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        }
    }

    @Test
    public void stopButtonKeepsTheAnswerNewPressDropsIt() throws Exception {
        login();
        byte[] pcm = new byte[6400];
        Arrays.fill(pcm, (byte) 0x40);
        m.sendAudioRequest(false);
        await(() -> m.getSpeechSender().isRunning());
        m.deviceRecorder.write(pcm);
        awaitUploaded(6400);
        m.stopRecognize();
        assertEquals(6400, event("Recognize").audio.length);
        event("SpeechStarted");

        server.clearEvents();
        m.sendAudioRequest(false);
        await(() -> m.getSpeechSender().isRunning());
        m.deviceRecorder.write(pcm);
        awaitUploaded(6400);
        feed(InstructionConstants.BLE_TALK_DOWN);
        await(() -> !m.getSpeechSender().isRunning());
        assertTrue(m.getSpeechSender().isCanceled());
        m.sendExpectSpeechTimeoutEvent(null);
        event("ExpectSpeechTimedOut");
        assertEquals(0, count("SpeechStarted"));
    }

    @Test
    public void framesAreReassembledAcrossPackets() throws Exception {
        byte[] frames = opus(3, 0);
        m.initDecodeData(40);
        ReflectionHelpers.<com.score.rahasak.utils.OpusDecoder>getField(m, "opusDecoder").init(16000, 1, 320);
        m.bufferedBytes = 0;
        m.deviceRecorder = new DeviceRecorder(m.context);
        // the worked example of drainPendingPackets: 10 bytes buffered, then a 78-byte packet
        int[][] steps = {{0, 10, 10, 0}, {10, 85, 5, 2}, {85, 120, 0, 1}};
        io.github.jaredmdobson.concentus.OpusDecoder ref = new io.github.jaredmdobson.concentus.OpusDecoder(16000, 1);
        short[] pcm = new short[320];
        for (int[] s : steps) {
            feed(packet(frames, s[0], s[1]));
            drain();
            assertEquals(s[2], m.bufferedBytes);
            byte[] got = m.deviceRecorder.read();
            assertEquals(s[3] * 640, got.length);
            for (int f = 0; f < s[3]; f++) {
                ref.decode(frames, s[1] - s[2] - (s[3] - f) * 40, 40, pcm, 0, 320, false);
                for (int i = 0; i < 320; i++) {
                    assertEquals((byte) pcm[i], got[f * 640 + 2 * i]);
                    assertEquals((byte) (pcm[i] >> 8), got[f * 640 + 2 * i + 1]);
                }
            }
        }
    }
}
