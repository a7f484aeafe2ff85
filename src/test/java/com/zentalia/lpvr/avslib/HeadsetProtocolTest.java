package com.zentalia.lpvr.avslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.standin.StandInServer;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** J8: the headset protocol over BLE. */
public class HeadsetProtocolTest extends VoiceBase {

    @Test
    public void headsetMessagesAndStateReports() throws Exception {
        login();
        Headset h = VoiceRequestTest.connectBle(this);
        // on connect: alert, speech, network, account and notification state
        Set<Byte> reports = new HashSet<>();
        Headset.await(() -> {
            byte[] w = h.writes.poll();
            if (w != null && w[4] == (w[0] == 0x15 ? 1 : 0)) {
                reports.add(w[0]);
            }
            return reports.size() == 5;
        });
        assertEquals(Set.of((byte) 0x11, (byte) 0x12, (byte) 0x14, (byte) 0x15, (byte) 0x16), reports);

        h.notify(InstructionConstants.HANDSHAKE_REQUEST);
        VoiceRequestTest.awaitCommand(h, InstructionConstants.HANDSHAKE_RESPONSE);

        AudioManager audio = (AudioManager) m.context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        h.notify(new byte[]{0x0B, (byte) 0x80, 0x01, 0x00, 8});
        assertEquals(8 * max / 15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        server.pushDirective(StandInServer.directive("Alerts", "SetAlert",
                "{\"token\":\"alarm-1\",\"type\":\"ALARM\",\"scheduledTime\":\"2020-01-01T00:00:00Z\"}"));
        await(() -> m.getPlayer().isAlertActive());
        h.notify(new byte[]{0x13, (byte) 0x80, 0x00, 0x00});
        assertFalse(m.getPlayer().isAlertActive());
        assertTrue(event("AlertStopped").json.contains("alarm-1"));

        m.closeOpus();
        VoiceRequestTest.awaitCommand(h, InstructionConstants.CLOSE_OPUS);
        m.openOpus();
        VoiceRequestTest.awaitCommand(h, InstructionConstants.OPEN_OPUS);
    }
}
