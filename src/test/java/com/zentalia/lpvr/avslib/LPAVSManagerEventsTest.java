package com.zentalia.lpvr.avslib;

import static org.junit.Assert.*;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.zentalia.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Events reach the AVS stand-in, and their callbacks hear how it went. */
@RunWith(RobolectricTestRunner.class)
public class LPAVSManagerEventsTest {
    private final StandInServer server = StandInServer.start();
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Both outcomes go to the same queue, so the order of polls must match the order of sends.
     */
    private final AvsSendEventCallback callback = new AvsSendEventCallback() {
        public void onSuccess() {
            heard.add("ok");
        }

        public void onFailure(Exception e) {
            heard.add("failed");
        }
    };

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventsReachAvs() throws Exception {
        LPAVSManager manager = LPAVSManager.getInstance(MainApplication.instance);
        // Sent while not logged in: it stays queued.
        manager.sendVolumeChangedEvent(40, false, callback);
        // Waiting on an empty task gives the volume event's task its turn first. This relies on
        // the send-event thread taking tasks in order, so the emptiness check below is not made
        // too early.
        ThreadPoolUtil.getInstance().getSendEventThread().submit(() -> { }).get();
        assertTrue(server.events().isEmpty() && heard.isEmpty());
        VoiceBase.logIn(server);
        // Signed in, the next event's task sends the held one first, then the new one.
        manager.sendMutedEvent(40, true, callback);
        assertNotNull(server.awaitEvent("Speaker", "MuteChanged", 20000));
        assertEquals("[VolumeChanged{volume=40, muted=false}, MuteChanged{volume=40, muted=true}]", server.events().stream()
                .filter(e -> e.namespace.equals("Speaker")).map(e -> e.name + e.payload).collect(Collectors.toList()).toString());
        // Two outcomes are expected: one for the held VolumeChanged and one for MuteChanged.
        assertEquals("ok", heard.poll(20, TimeUnit.SECONDS));
        assertEquals("ok", heard.poll(20, TimeUnit.SECONDS));
        // Cleared so that the event lookups below see only what follows.
        server.clearEvents();
        manager.sendExpectSpeechTimeoutEvent(callback);
        assertEquals("{}", event("SpeechRecognizer", "ExpectSpeechTimedOut"));
        manager.updateLPAVSLocal(4, callback);
        // The test expects locale index 4 to be sent as de-DE.
        assertEquals("{settings=[{key=locale, value=de-DE}]}", event("Settings", "SettingsUpdated"));
        manager.sendEvent("{}", "", callback); // no event in it: AVS refuses it
        assertEquals("failed", heard.poll(20, TimeUnit.SECONDS));
        // The field is set by name through reflection, so renaming it fails only when the test
        // runs.
        ReflectionHelpers.setField(manager, "idleSeconds", 7199); // the second report counts 7200 s
        assertEquals("{inactiveTimeInSeconds=7200}", AndroidSystemHandlerTest.event(server, "System", "UserInactivityReport"));
    }

    /** The event's payload; its callback heard that it went out. */
    private String event(String namespace, String name) throws InterruptedException {
        // Also takes one callback outcome, keeping heard in step with the events sent.
        String payload = AndroidSystemHandlerTest.event(server, namespace, name);
        assertEquals("ok", heard.poll(20, TimeUnit.SECONDS));
        return payload;
    }
}
