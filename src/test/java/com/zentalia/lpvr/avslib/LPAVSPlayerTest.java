package com.zentalia.lpvr.avslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zentalia.lpvr.avslib.VoiceBase.await;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The player's rules, fed as the program feeds it: directives and audio down the stand-in's downchannel.
 */
@RunWith(RobolectricTestRunner.class)
public class LPAVSPlayerTest {

    /** Media of 5 s, prepared at once; signs in at the stand-in and opens the downchannel. */
    public static LPAVSManager logIn(StandInServer server) throws Exception {
        // The 5000 ms duration is what the 5 s looper idles below rely on to finish an item.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        return VoiceBase.logIn(server);
    }

    /** The manager is one per sandbox: its stream is that of the context it was made with. */
    public static AudioManager audio(LPAVSManager manager) {
        return (AudioManager) manager.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Formats milliseconds since the epoch in UTC. The Z pattern writes the zone as +0000.
     */
    public static String at(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private StandInServer server;
    private LPAVSManager manager;
    private LPAVSPlayer player;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        manager = logIn(server);
        player = manager.getPlayer();
        // Login's own events are cleared so each test counts from zero.
        server.clearEvents();
    }

    @After
    public void tearDown() {
        manager.getAccount().logOut();
        server.stop();
    }

    private void push(String namespace, String name, String payload) {
        // Fails at once when the push result is not 1, rather than later on an await for events
        // that never come.
        assertEquals(1, server.pushDirective(StandInServer.directive(namespace, name, payload)));
    }

    private List<String> names(String namespace) {
        List<String> list = new ArrayList<>();
        for (StandInServer.Event e : server.events()) {
            // An event with no token reads as "name null".
            if (namespace.equals(e.namespace)) list.add(e.name + " " + e.payload.get("token"));
        }
        return list;
    }

    @Test
    public void speechPlaysInOrder() throws Exception {
        for (String t : new String[]{"s1", "s2"}) {
            server.pushDirective(StandInServer.directive("SpeechSynthesizer", "Speak",
                    "{\"url\":\"cid:" + t + "@x\",\"format\":\"AUDIO_MPEG\",\"token\":\"" + t + "\"}"), new byte[]{1, 2, 3});
        }
        // Only SpeechStarted s1 so far, so s2 is waiting behind s1.
        await(() -> names("SpeechSynthesizer").size() == 1);
        assertEquals(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_SPEAKING, manager.getSpeechState());
        // Five seconds is the media length, so s1 finishes and s2 starts, giving three events. The
        // next 5 s finishes s2.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> names("SpeechSynthesizer").size() == 3);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> names("SpeechSynthesizer").size() == 4);
        assertEquals(List.of("SpeechStarted s1", "SpeechFinished s1", "SpeechStarted s2", "SpeechFinished s2"),
                names("SpeechSynthesizer"));
        await(() -> manager.getSpeechState() == LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
    }

    @Test
    public void playWaitsForItsAudioAndStatesFollow() throws Exception {
        AudioManager audio = audio(manager);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // %<s reuses the previous argument, so the cid name and the token are the same.
        String play = "{\"playBehavior\":\"REPLACE_ALL\",\"audioItem\":{\"audioItemId\":\"i\",\"stream\":{\"url\":\"cid:%s@x\","
                + "\"streamFormat\":\"AUDIO_MPEG\",\"offsetInMilliseconds\":0,\"token\":\"%<s\"}}}";
        push("AudioPlayer", "Play", String.format(play, "p1"));
        push("Speaker", "SetVolume", "{\"volume\":100}");
        // RenderPlayerInfo is not queued, so once it arrived the items before it were handled.
        push("TemplateRuntime", "RenderPlayerInfo", "{\"content\":{\"title\":\"marker\",\"art\":{\"sources\":[]},\"provider\":{\"name\":\"x\"}}}");
        await(() -> MainApplication.instance.getCurrentMusicInfo() != null
                && "marker".equals(MainApplication.instance.getCurrentMusicInfo().toHashMap().get("title")));
        // The marker has been handled, yet the player is idle and the volume unchanged. This shows
        // Play waiting for its audio and SetVolume queued behind it.
        ShadowLooper.idleMainLooper();
        assertEquals(LPAVSPlayer.LpPlayerState.LP_PLAYER_STATE_IDLE, player.getState());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Once the audio arrives, Play starts and the held SetVolume of 100 takes the stream to
        // its maximum.
        server.pushAudio("p1@x", new byte[]{1, 2, 3});
        await(() -> player.getState() == LPAVSPlayer.LpPlayerState.LP_PLAYER_STATE_PLAYING);
        assertTrue(player.isPlaying());
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        player.pause();
        assertEquals(LPAVSPlayer.LpPlayerState.LP_PLAYER_STATE_PAUSED, player.getState());
        // Pause has set index 4 of the shared static NOTIFICATION_STATE array to 3.
        assertEquals(3, InstructionConstants.NOTIFICATION_STATE[4]);
        assertFalse(player.isPlaying());
        push("AudioPlayer", "Stop", "{}");
        await(() -> player.getState() == LPAVSPlayer.LpPlayerState.LP_PLAYER_STATE_STOPPED);
        // p2 comes with its audio attached, so it plays without a separate push, and 5 s later it
        // has run to its end.
        server.pushDirective(StandInServer.directive("AudioPlayer", "Play", String.format(play, "p2")), new byte[]{4});
        await(() -> player.getState() == LPAVSPlayer.LpPlayerState.LP_PLAYER_STATE_PLAYING);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(LPAVSPlayer.LpPlayerState.LP_PLAYER_STATE_FINISHED, player.getState());
        // A url stream has no part to wait for and holds up nothing behind it.
        push("AudioPlayer", "Play", String.format(play, "p3").replace("cid:p3@x", StandInServer.BASE + "/p3.mp3"));
        // This SetVolume is applied while p3 plays, so nothing waited behind the url stream.
        push("Speaker", "SetVolume", "{\"volume\":0}");
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && player.isPlaying());
        // The player is IDLE as soon as resetPlayer returns.
        manager.resetPlayer();
        assertEquals(LPAVSPlayer.LpPlayerState.LP_PLAYER_STATE_IDLE, player.getState());
    }

    @Test
    public void alertsSoundAtTheirTimeUntilStopped() throws Exception {
        long now = System.currentTimeMillis();
        String alert = "{\"token\":\"%s\",\"type\":\"ALARM\",\"scheduledTime\":\"%s\"}";
        // a1 is due in an hour and a2 in half an hour, but a2 is then deleted. bad carries a time
        // that is not a timestamp.
        push("Alerts", "SetAlert", String.format(alert, "a1", at(now + 3600_000)));
        push("Alerts", "SetAlert", String.format(alert, "a2", at(now + 1800_000)));
        push("Alerts", "DeleteAlert", "{\"token\":\"a2\"}");
        push("Alerts", "SetAlert", String.format(alert, "bad", "soon"));
        await(() -> names("Alerts").size() == 4);
        assertEquals(List.of("SetAlertSucceeded a1", "SetAlertSucceeded a2", "DeleteAlertSucceeded a2", "SetAlertFailed bad"),
                names("Alerts"));
        // 3580 s passes a2's slot with nothing sounding and stops 20 s short of a1. Another 30 s
        // reaches 3610 s, past a1's 3600 s.
        ShadowLooper.idleMainLooper(3580, TimeUnit.SECONDS);
        assertFalse(player.isAlertActive());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(player.isAlertActive());
        // ALERT_STATE[4] is 1 while the alert sounds and goes back to 0 once it is stopped.
        assertEquals(1, InstructionConstants.ALERT_STATE[4]);
        assertNotNull(server.awaitEvent("Alerts", "AlertStarted", 20000));
        // The headset's stop key.
        DeviceListener headset = ReflectionHelpers.getField(manager, "deviceListener");
        // Fed straight to the manager's deviceListener field, as the headset link would deliver
        // it.
        headset.onDataReceived(new byte[]{0x13, (byte) 0x80});
        assertFalse(player.isAlertActive());
        assertEquals(0, InstructionConstants.ALERT_STATE[4]);
        assertNotNull(server.awaitEvent("Alerts", "AlertStopped", 20000));
        List<String> sounded = names("Alerts");
        // The first four events are the set and delete replies. Only a1 started and stopped after
        // them.
        assertEquals(List.of("AlertStarted a1", "AlertStopped a1"), sounded.subList(4, sounded.size()));
    }
}
