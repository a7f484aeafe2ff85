package com.zentalia.lpvr.avslib;

import static com.zentalia.lpvr.blelib.instruction.InstructionConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.score.rahasak.utils.OpusDecoder;
import com.zentalia.linkplaysbc.SbcDecoder;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.avslib.speechutils.DeviceRecorder;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

/** A voice request fed at the data path, and the rules the voice request rests on. */
public class LPAVSManagerTest extends VoiceBase {

    /**
     * Returns the initiator map from the next Recognize event started by trigger, or null when the
     * payload has none.
     */
    private Map<?, ?> initiator(Runnable trigger) throws Exception {
        return (Map<?, ?>) recognize(trigger, 0).payload.get("initiator");
    }

    @Test
    public void initiatorChoice() throws Exception {
        login();
        m.setProfile("FAR_FIELD");
        Map<?, ?> i = initiator(() -> m.sendAudioRequest(true));
        assertEquals("WAKEWORD", i.get("type"));
        assertTrue(i.containsKey("payload"));
        i = initiator(() -> m.sendAudioRequest(false));
        assertEquals("TAP", i.get("type"));
        assertFalse(i.containsKey("payload"));
        // an ExpectSpeech's initiator wins over TAP, once
        Initiator given = new Initiator();
        given.setType("WAKEWORD");
        m.startRecognizeWithInitiator(given);
        assertEquals("WAKEWORD", initiator(() -> feed(BLE_START_RECORD)).get("type"));
        // The given initiator was used up by the previous request, so a tap falls back to TAP.
        assertEquals("TAP", initiator(() -> m.sendAudioRequest(false)).get("type"));
        m.setProfile("NEAR_FIELD");
        assertNull(initiator(() -> m.sendAudioRequest(false)));
    }

    @Test
    public void framesAreReassembledAcrossPackets() throws Exception {
        byte[] frames = opus(3, 0);
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        // The frame size matches the 40-byte frames in the table below. The mSBC test passes 57
        // for its two frames in 114 bytes.
        m.initDecodeData(40);
        // 16 kHz mono with 320 samples a frame, so every frame decodes to 640 bytes.
        ReflectionHelpers.<OpusDecoder>getField(m, "opusDecoder").init(16000, 1, 320);
        m.bufferedBytes = 0;
        m.deviceRecorder = new DeviceRecorder(m.context);
        io.github.jaredmdobson.concentus.OpusDecoder ref = new io.github.jaredmdobson.concentus.OpusDecoder(16000, 1);
        // {from, to, bytes left buffered, frames out}: drainPendingPackets' worked example is the second packet
        for (int[] s : new int[][]{{0, 10, 10, 0}, {10, 85, 5, 2}, {85, 120, 0, 1}}) {
            feed(packet(frames, s[0], s[1]));
            // An empty task on the decode thread finishes only after the packet's work, so
            // bufferedBytes and the recorder are read after decoding.
            ThreadPoolUtil.getInstance().getDecodeSoundDataThread().submit(() -> { }).get();
            assertEquals(s[2], m.bufferedBytes);
            ByteBuffer got = ByteBuffer.wrap(m.deviceRecorder.read()).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(s[3] * 640, got.capacity());
            for (int f = s[3]; f > 0; f--) {
                short[] want = new short[320], pcm = new short[320];
                // Frames come out oldest first. For the second packet, f=2 starts at 85 - 5 - 80 =
                // 0 and f=1 at 40. The reference decoder keeps state between frames, so it must
                // also see them in stream order.
                ref.decode(frames, s[1] - s[2] - f * 40, 40, want, 0, 320, false);
                got.asShortBuffer().get(pcm);
                // asShortBuffer reads from the current position without moving it, so the 640
                // bytes are skipped by hand.
                got.position(got.position() + 640);
                assertArrayEquals(want, pcm);
            }
        }
    }

    @Test
    public void msbcFromTheHeadsetIsUploaded() throws Exception {
        login();
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        byte[] msbc = resource("tone.msbc"), pcm = resource("tone.pcm");
        ReflectionHelpers.setField(m.getBtManager(), "sbc", true);
        m.initDecodeData(57);
        ReflectionHelpers.<SbcDecoder>getField(m, "sbcDecoder").init();
        // two frames from sbcenc --msbc, across two packets; tone.pcm is sbcdec's (big-endian) output
        byte[] audio = recognize(() -> m.sendAudioRequest(false), 480, packet(msbc, 0, 80), packet(msbc, 80, 114)).audio;
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        m.initDecodeData(40);
        assertEquals(480, audio.length);
        for (int i = 0; i < 480; i += 2) {
            // tone.pcm is big-endian and the upload is little-endian, so each sample is rebuilt
            // from its own byte order. The two decoders may differ by up to 4.
            assertEquals((short) (pcm[i] << 8 | pcm[i + 1] & 0xFF), (short) (audio[i] & 0xFF | audio[i + 1] << 8), 4);
        }
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = SbcDecoder.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void stopButtonKeepsTheAnswerNewPressDropsIt() throws Exception {
        login();
        byte[] pcm = new byte[6400];
        Arrays.fill(pcm, (byte) 0x40);
        for (int press = 0; press < 2; press++) {
            // Cleared each round, so event and count see only that press.
            server.clearEvents();
            m.sendAudioRequest(false);
            awaitRunning(true);
            m.deviceRecorder.write(pcm);
            awaitUploaded(6400);
            // The first round stops the request and keeps it: AVS gets all 6400 bytes and answers.
            // The second round presses talk again during the capture, which cancels it, and only
            // the timeout event follows.
            if (press == 0) {
                m.stopRecognize();
                assertEquals(6400, event("Recognize").audio.length);
                event("SpeechStarted");
            } else {
                feed(BLE_TALK_DOWN);
                awaitRunning(false);
                assertTrue(m.getSpeechSender().isCanceled());
                m.sendExpectSpeechTimeoutEvent(null);
                event("ExpectSpeechTimedOut");
                assertEquals(0, count("SpeechStarted"));
            }
        }
    }

    @Test
    public void promptsWhenNotLoggedInOrAvsUnreachable() throws Exception {
        ShadowSoundPool pool = shadowOf(m.soundPool);
        feed(BLE_TALK_DOWN);
        assertTrue(pool.wasResourcePlayed(R.raw.no_login));
        login();
        server.closeDownchannels();
        // Closing the downchannels brings the network state to 0 before the second press.
        await(() -> network() == 0);
        feed(BLE_TALK_DOWN);
        assertTrue(pool.wasResourcePlayed(R.raw.lostconnect));
        assertFalse(m.getSpeechSender().isRunning());
        assertTrue(server.events().isEmpty());
    }
}
