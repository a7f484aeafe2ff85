package com.zentalia.lpvr.avslib;

import static com.zentalia.lpvr.avslib.HeadsetTest.awaitCommand;
import static com.zentalia.lpvr.blelib.instruction.InstructionConstants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.zentalia.lpvr.avslib.LPAVSManager.LpAvsProtocolType;
import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.spp.SppManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** J9, the transport choice and the media buttons; with J5 over SPP (acknowledged audio) and HFP (local microphone). */
public class TransportChoiceTest extends VoiceBase {

    /** A media button as the phone hands it to the app's media session. */
    private void press(int keyCode) {
        MediaSession session = (MediaSession) ReflectionHelpers.<MediaSessionCompat>getField(m, "mediaSession").getMediaSession();
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    }

    @Test
    public void protocolSwitchesAndMediaButtons() throws Exception {
        login();
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        m.setProtocolType(LpAvsProtocolType.LP_AVS_PROTOCOL_SPP);
        assertTrue(m.getBtManager() instanceof SppManager);
        Headset h = new Headset("00:11:22:AA:BB:DD", "ZBuds SPP");
        h.adapterOn();
        h.rfcomm();
        h.hfpConnect();
        assertArrayEquals(CONNECTED_COMMAND, h.awaitWrite());
        h.sendInfo("{\"DeviceName\":\"ZBuds SPP\",\"Project\":\"zbudsspp\",\"MainVersion\":\"2.1\",\"SubVersion\":\"4\"}");
        Headset.await(() -> Headset.bt().getState() == 0);
        await(() -> network() != 0); // the device information reopens the downchannel

        // SPP: the talk key starts the capture, and each audio packet is acknowledged
        h.send(SPP_TALK_DOWN);
        awaitCommand(h, SPP_START_RECORD);
        awaitRunning(true);
        byte[] frames = opus(3, 0);
        for (int i = 0; i < frames.length; i += 40) {
            h.send(packet(frames, i, i + 40));
            awaitCommand(h, SPP_DATA_ACK);
        }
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
        assertTrue(m.getBtManager() instanceof SppManager);
        await(() -> m.getBtManager() instanceof BleManager);

        // HFP chosen at start: silence plays, the audio focus is taken, and play is the talk key
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_HFP);
        MediaPlayer silence = ReflectionHelpers.getField(m, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(silence).getState());
        AudioManager audio = (AudioManager) m.context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        microphone();
        server.clearEvents();
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        m.context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle(Duration.ofMillis(300));
        awaitRunning(true);
        awaitUploaded(1);
        m.stopRecognize();
        assertMicrophone(event("Recognize").audio);
        transport(LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
    }
}
