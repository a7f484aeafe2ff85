/*
 * Switches the manager between SPP, BLE, HFP and hands-free within one running test. It checks
 * each transport's capture path and how media buttons are routed. The order matters: the SPP
 * headset stays connected until the switch to BLE, HFP needs its silence player and an SCO
 * broadcast, and hands-free starts only once speech is idle. Each capture ends in a Recognize
 * event whose audio is checked: headset frames for SPP, and the local microphone for HFP and
 * hands-free.
 */
package com.zentalia.lpvr.avslib;

import static com.zentalia.lpvr.blelib.instruction.InstructionConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.zentalia.standin.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Transport choice and media buttons; with voice requests over SPP (acknowledged audio), HFP (local microphone) and hands-free. */
public class TransportChoiceTest extends VoiceBase {

    /** A media button as the phone hands it to the app's media session. */
    private void press(int keyCode) {
        // Takes the framework session from the compat wrapper and reaches its callback through two
        // mCallback fields. It then calls onMediaButtonEvent with an up key event, bypassing the
        // system's dispatch.
        Object session = ReflectionHelpers.<MediaSessionCompat>getField(m, "mediaSession").getMediaSession();
        ReflectionHelpers.<MediaSession.Callback>getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback")
                .onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    }

    @Test
    public void protocolSwitchesAndMediaButtons() throws Exception {
        login();
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        // No SPP link is up yet, so the switch takes effect at once.
        m.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        assertTrue(m.getBtManager() instanceof SppManager);
        Headset h = new Headset("00:11:22:AA:BB:DD", "ZBuds SPP");
        h.adapterOn();
        h.rfcomm();
        h.hfpConnect();
        connected(h, "ZBuds SPP", "zbudsspp");

        // SPP: the talk key starts the capture, and each audio packet is acknowledged
        h.send(SPP_TALK_DOWN);
        awaitCommand(h, SPP_START_RECORD);
        awaitRunning(true);
        byte[] frames = opus(3, 0);
        for (int i = 0; i < frames.length; i += 40) {
            // One 40-byte frame per packet, and the next packet is sent only after the
            // acknowledgement for this one.
            h.send(packet(frames, i, i + 40));
            awaitCommand(h, SPP_DATA_ACK);
        }
        // Three frames become 3 × 640 = 1920 bytes once decoded.
        awaitUploaded(3 * 640);
        m.stopRecognize();
        assertEquals(3 * 640, event("Recognize").audio.length);
        awaitCommand(h, SPP_STOP_RECORD);

        // media buttons, SPP connected: play toggles the player, next goes to AVS
        server.clearEvents();
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        event("PlayCommandIssued");
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        event("NextCommandIssued");

        // connected: the switch to BLE waits for the link to drop
        m.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        // Checked right after the call, so the switch is held back while the link is up, not
        // refused.
        assertTrue(m.getBtManager() instanceof SppManager);
        await(() -> m.getBtManager() instanceof BleManager);

        // HFP chosen at start: silence plays, the audio focus is taken, and play is the talk key
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        MediaPlayer silence = ReflectionHelpers.getField(m, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(silence).getState());
        AudioManager audio = (AudioManager) m.context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // Makes the shadow report SCO as available outside a call for the HFP captures below.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        microphone();
        // a stop before the SCO link came up leaves no receiver that would start it again
        m.getBtManager().startRecord();
        m.getBtManager().stopRecord();
        // No receiver is left for the SCO state broadcast, so a later connected broadcast cannot
        // restart this stopped capture.
        assertTrue(shadowOf(MainApplication.instance).getReceiversForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)).isEmpty());
        server.clearEvents();
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        // The connected broadcast lets the capture that play started begin. The 300 ms of idling
        // gives the manager time to act on it.
        m.context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle(Duration.ofMillis(300));
        awaitRunning(true);
        awaitUploaded(1);
        m.stopRecognize();
        assertMicrophone(event("Recognize").audio);

        // hands-free: the wake-word engine's trigger starts a FAR_FIELD request with a WAKEWORD initiator
        Headset.await(() -> m.getSpeechState() == LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
        m.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE);
        StandInServer.Event far = recognize(m::initTrulyHandsfree, 1);
        assertEquals("FAR_FIELD", far.payload.get("profile"));
        assertEquals("WAKEWORD", ((Map<?, ?>) far.payload.get("initiator")).get("type"));
        assertMicrophone(far.audio);
        // Back to NEAR_FIELD so later requests are not marked FAR_FIELD.
        m.setProfile("NEAR_FIELD");
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE); // registers no receiver, and releases
        m.getBtManager().releaseBtmanager();
        // HFP: startLinstening uploads the saved recording (none is saved here) and releases the microphone it started
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        m.startLinstening();
        // An empty task on the send-audio thread finishes only after the upload task, so
        // audioRecord is checked after the release.
        ThreadPoolUtil.getInstance().getSendAudioThread().submit(() -> { }).get();
        assertNull(ReflectionHelpers.getField(m.localAudioRecorder, "audioRecord"));
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
    }
}
