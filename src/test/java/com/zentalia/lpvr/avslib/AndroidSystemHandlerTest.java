/*
 * Logs the manager in against a StandInServer and records what it hands its AVS listener.
 * Directives pushed down the downchannel are then checked for their effects on the audio stream,
 * the listener, private manager fields, started activities and the events sent back. Steps run in
 * order on shared state: the music stream's volume carries from one check to the next. event()
 * clears the server's events after each wait, so the next wait sees only newer ones.
 */
package com.zentalia.lpvr.avslib;

import static org.junit.Assert.*;
import static android.media.AudioManager.STREAM_MUSIC;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.dramevex.MainApplication;
import com.google.gson.Gson;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.*;

/** The downchannel: directives down the downchannel of the AVS stand-in take effect; the parsing and volume rules. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSystemHandlerTest {
    private final StandInServer server = StandInServer.start();
    private final LPAVSManager manager = LPAVSManager.getInstance(MainApplication.instance);
    /**
     * The music stream here has 15 steps: SetVolume 150 reaches 15 and reports 100.
     */
    private final AudioManager audio = (AudioManager) MainApplication.instance.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The first argument of every zentaLiaAVSMessageCome call, in order.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void directivesTakeEffect() throws Exception {
        VoiceBase.logIn(server);
        manager.registerAVSListener((AVSListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AVSListener.class},
                (p, m, a) -> {
                    if (m.getName().equals("zentaLiaAVSMessageCome")) heard.add(a[0]);
                    // equals is answered by identity; every other call returns null.
                    return m.getName().equals("equals") ? (Object) (p == a[0]) : null;
                }));
        // 50 percent of 15 steps is 7.5, rounded away from zero to 8, and reported back as 8 × 100
        // / 15 = 53.
        volume("SetVolume", 50, 8, "{volume=53, muted=false}");
        // Muting keeps the 8 steps and reports volume 53 with muted true.
        push("Speaker", "SetMute", "{'mute':true}");
        assertEquals("{volume=53, muted=true}", event(server, "Speaker", "MuteChanged"));
        assertTrue(audio.isStreamMute(STREAM_MUSIC));

        // A high start so the later check can see ResetUserInactivity lower it.
        ReflectionHelpers.setField(manager, "idleSeconds", 1000);
        push("SpeechRecognizer", "StopCapture", "{}");
        push("System", "ResetUserInactivity", "{}");
        // Opens a directions activity whose data carries the single-line address, with spaces
        // encoded as %20.
        push("Navigation", "SetDestination", "{'destination':{'singleLineDisplayAddress':'1 Main St'}}");
        // Each row holds the rest of a RenderTemplate payload after its type, and the JSON, in
        // single quotes, that the listener must receive. The last row has no template; it is what
        // the full RenderPlayerInfo yields.
        String[][] templates = {
                {"BodyTemplate1','title':{'mainTitle':'M','subTitle':'S'},'textField':'T'}", "{'mainTitle':'M','subTitle':'S','textField':'T'}"},
                {"BodyTemplate2','title':{'mainTitle':'M'},'image':{'sources':[{'url':'s'},{'url':'l'}]}}",
                        "{'mainTitle':'M','image':{'url':'l','widthPixels':0,'heightPixels':0}}"},
                {"ListTemplate1','title':{'mainTitle':'L'},'listItems':[{'leftTextField':'1'}]}", "{'mainTitle':'L','listItems':[{'leftTextField':'1'}]}"},
                {"WeatherTemplate','title':{'mainTitle':'W'},'currentWeather':'c','description':'d','currentWeatherIcon':{'sources':[{'url':'i',"
                        + "'widthPixels':2,'heightPixels':3}]},'highTemperature':{'value':'h'},'lowTemperature':{'value':'l'},'weatherForecast':"
                        + "[{'image':{'sources':[{'url':'f'}]},'day':'D','date':'7','highTemperature':'H','lowTemperature':'L'}]}",
                        "{'mainTitle':'W','currentWeather':'c','currentWeatherIcon':{'url':'i','widthPixels':2,'heightPixels':3},'description':'d',"
                                + "'highTemperature':'h','lowTemperature':'l','weatherForecast':[{'date':'7','day':'D','highTemperature':'H',"
                                + "'lowTemperature':'L','image':{'url':'f','widthPixels':0,'heightPixels':0}}]}"},
                {"LocalSearchListTemplate1','title':{'mainTitle':'C'},'listItems':[{'leftTextField':'1'}]}",
                        "{'title':{'mainTitle':'C'},'listItems':[{'leftTextField':'1'}]}"},
                {null, "{'header':'H','title':'T','provider':'P','mediaLengthInMilliseconds':5,'image':{'url':'a','widthPixels':0,'heightPixels':0},"
                        + "'previousEnabled':false,'playPauseEnabled':true,'nextEnabled':true,'previousSelected':false,'playPauseSelected':true,'nextSelected':false}"}};
        // The first quote of each row closes the type value, and the row supplies the remainder of
        // the payload.
        for (int i = 0; i < 5; i++) push("TemplateRuntime", "RenderTemplate", "{'type':'" + templates[i][0]);
        // An empty RenderPlayerInfo yields nothing to the listener: the six polls below are
        // matched by the five templates and the full player info.
        push("TemplateRuntime", "RenderPlayerInfo", "{}");
        push("TemplateRuntime", "RenderPlayerInfo", "{'content':{'title':'T','header':'H','mediaLengthInMilliseconds':5,"
                + "'art':{'sources':[{'url':'a'}]},'provider':{'name':'P'}},'controls':[{'name':'NEXT','enabled':true}]}");
        // Gson writes the heard object with double quotes, which are swapped for single ones to
        // match the table.
        for (String[] t : templates) assertEquals(t[1], new Gson().toJson(heard.poll(20, SECONDS)).replace('"', '\''));
        assertTrue(ReflectionHelpers.<Boolean>getField(manager, "receivedStopCapture"));
        assertTrue(ReflectionHelpers.<Integer>getField(manager, "idleSeconds") < 1000);
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=1%20Main%20St",
                shadowOf(MainApplication.instance).getNextStartedActivity().getDataString());

        // A Speak whose audio comes later holds back what follows it.
        push("SpeechSynthesizer", "Speak", "{'url':'cid:later','token':'t'}");
        // Held behind the Speak: the template still reaches the listener, but the stream stays at
        // 8 steps until the audio arrives and VolumeChanged reports 20.
        push("Speaker", "SetVolume", "{'volume':20}");
        push("TemplateRuntime", "RenderTemplate", "{'type':'" + templates[0][0]);
        assertNotNull(heard.poll(20, SECONDS));
        assertEquals(8, audio.getStreamVolume(STREAM_MUSIC));
        server.pushAudio("later", new byte[64]);
        assertEquals("{volume=20, muted=false}", event(server, "Speaker", "VolumeChanged"));

        // The rules: audio before its Speak is kept for it; a part that does not parse and an unknown
        // directive are skipped; volumes round away from zero and stay within the stream's steps.
        server.pushAudio("early", new byte[64]);
        push("SpeechSynthesizer", "Speak", "{'url':'cid:early','token':'t'}");
        // The malformed part is still accepted by the server. What follows it must keep working,
        // as the volume checks below show.
        assertEquals(1, server.pushDirective("{\"directive\":"));
        push("Foo", "Bar", "{}");
        volume("SetVolume", 150, 15, "{volume=100, muted=false}");
        // From 15 steps, -10 percent is -1.5 steps, rounded to -2, giving 13 steps, reported as
        // 86. -200 stops at 0 and reports muted. +1 is 0.15 steps, rounded up to 1 step and
        // reported as 6.
        volume("AdjustVolume", -10, 13, "{volume=86, muted=false}");
        volume("AdjustVolume", -200, 0, "{volume=0, muted=true}");
        volume("AdjustVolume", 1, 1, "{volume=6, muted=false}");

        // The open count before the change, so awaitDownchannel waits for a reopen on the new
        // endpoint.
        int opens = server.downchannelOpens();
        String eu = StandInServer.BASE + "/avs/eu";
        push("System", "SetEndpoint", "{'endpoint':'" + eu + "'}");
        assertTrue(server.awaitDownchannel(opens, 20000));
        // The directives URL is the endpoint plus the API path, and the endpoint is kept in
        // preferences.
        assertEquals(eu + "/v20160207/directives", manager.getDirectivesUrl());
        assertEquals(eu, AvsUtil.getPreferences(MainApplication.instance).getString("url_endpoint", null));

        // A refused bind is tried again later, not at once and endlessly.
        shadowOf(MainApplication.instance).declareComponentUnbindable(new ComponentName(MainApplication.instance, ZentaLiaAVSConnectionService.class));
        // Called through reflection against the unbindable component; the test passes when the
        // call returns without throwing.
        ReflectionHelpers.callInstanceMethod(manager, "bindConnectionService");
    }

    private void push(String namespace, String name, String payload) {
        // Single quotes become double before the directive is built, and pushDirective must return
        // 1.
        assertEquals(1, server.pushDirective(StandInServer.directive(namespace, name, payload.replace('\'', '"'))));
    }

    private void volume(String name, int value, int steps, String payload) throws InterruptedException {
        // Pushes a Speaker volume directive, then checks both the reported payload and the
        // resulting stream steps.
        push("Speaker", name, "{'volume':" + value + "}");
        assertEquals(payload, event(server, "Speaker", "VolumeChanged"));
        assertEquals(steps, audio.getStreamVolume(STREAM_MUSIC));
    }

    /** The payload of the event, once it came. */
    static String event(StandInServer server, String namespace, String name) throws InterruptedException {
        StandInServer.Event e = server.awaitEvent(namespace, name, 20000);
        // Clearing after each match means a later wait cannot return this same event. A null
        // payload reads as the text null.
        server.clearEvents();
        return String.valueOf(e.payload);
    }
}
