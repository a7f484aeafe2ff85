/*
 * Exercises the account module from the JS side against a StandInServer sign-in service. The
 * constructor builds the React context, keeps only account-state notifications in states, and
 * idles the main looper so the first one arrives; answer() reads callback arguments with a
 * 20-second limit. The single test runs login without a profile, an abandoned page, a full
 * sign-in, logout, a forged code, and token refresh with the server up, down and restarted, then
 * module teardown. Each step depends on the preferences and server state the previous one left.
 */
package com.dramevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.zentalia.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.*;

/** The Alexa account from JS through LPAlexaAccountRN, against the Login with Amazon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LPAlexaAccountRNTest {
    /**
     * Receives the data of each account-state notification, in order, from the emitter thread.
     */
    private final List<Object> states = new CopyOnWriteArrayList<>();
    /**
     * Each callback's argument array: login and logout put their code second, after null, while
     * getState puts the state first.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    private final LPAVSManager manager = LPAVSManager.getInstance(MainApplication.instance);
    private final SharedPreferences prefs = AvsUtil.getPreferences(MainApplication.instance);
    /**
     * Not final: the test stops it and starts a new one, and tearDown stops whichever is current.
     */
    private StandInServer server = StandInServer.start();
    private LPAlexaAccountRN rn;

    public LPAlexaAccountRNTest() {
        ReactApplicationContext ctx = new ReactApplicationContext(MainApplication.instance);
        ctx.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            if ("LPVSAccountStateChangeNotify".equals(name)) states.add(data);
        });
        for (NativeModule m : MainApplication.instance.getPackages().get(0).createNativeModules(ctx)) {
            if (m instanceof LPAlexaAccountRN) rn = (LPAlexaAccountRN) m;
        }
        ctx.onHostResume(null);
        // Runs the posted initial notification so states holds it before the test starts: 2, not
        // logged in.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void accountFromJs() throws Exception {
        assertEquals(List.of(2), states);
        rn.login(answers::add);
        // Without a profile, login answers 1.
        assertArrayEquals(new Object[]{null, 1}, answer());
        // The Bluetooth manager sets the profile of device_list.json's zbuds entry.
        manager.getAccount().setAlexaProfile(new AlexaProfile("YOUR_CLIENT_ID", "YOUR_PRODUCT_ID", "YOUR_CLIENT_SECRET"));
        rn.login(answers::add);
        // Destroying the page without any redirect answers 2.
        openPage().destroy();
        assertArrayEquals(new Object[]{null, 2}, answer());

        assertArrayEquals(new Object[]{null, 0}, loginAtPage(null));
        assertEquals(0, state());
        // Idled so the broadcast from the sign-in reaches states; onHostResume then posts the
        // current state once more.
        ShadowLooper.idleMainLooper();
        assertEquals(0, states.get(states.size() - 1));
        states.clear();
        rn.onHostResume();
        assertEquals(List.of(0), states);
        ZentaLiaAVSConnectionService service = ReflectionHelpers.getField(manager, "connectionService");
        // Waits for the first downchannel open, then polls the network state every 50 ms for at
        // most 400 tries (20 seconds) until it leaves 0.
        assertTrue(server.awaitDownchannel(0, 20000));
        for (int i = 0; i < 400 && service.getNetworkState() == 0; i++) Thread.sleep(50);
        assertNotEquals(0, service.getNetworkState());

        rn.logout(answers::add);
        assertArrayEquals(new Object[]{null, 0}, answer());
        // Logout sets state 2 and takes the connection back to network state 0.
        assertEquals(2, state());
        assertEquals(0, service.getNetworkState());

        // The rules: a code the sign-in service never issued is refused; an expired token is refreshed.
        assertArrayEquals(new Object[]{null, 1}, loginAtPage(LPAlexaAccount.DEFAULT_URL + "?code=ANforged"));
        assertArrayEquals(new Object[]{null, 0}, loginAtPage(null));
        String token = prefs.getString("access_token", null);
        // A refresh replaces the access token and keeps state 0.
        checkTokenExpired();
        assertNotEquals(token, prefs.getString("access_token", null));
        assertEquals(0, state());

        // No answer from the token endpoint: state 1, the tokens stay.
        server.stop();
        // With the token endpoint unreachable, the state drops to 1 but the stored tokens are kept
        // for a later try.
        checkTokenExpired();
        assertEquals(1, state());
        assertTrue(prefs.contains("refresh_token") && prefs.contains("client_id_112017"));

        // A sign-in service that never issued the refresh token refuses it: not logged in, tokens gone.
        server = StandInServer.start();
        // A fresh server does not know the old refresh token, so the check clears the tokens and
        // the state becomes 2.
        checkTokenExpired();
        assertEquals(2, state());
        assertFalse(prefs.contains("refresh_token") || prefs.contains("client_id_112017"));

        // A reload tears the module down: its receiver hears no more broadcasts.
        ShadowLooper.idleMainLooper();
        states.clear();
        rn.onCatalystInstanceDestroy();
        MainApplication.instance.sendBroadcast(new Intent("com.zentalia.LPVSAccountStateChangeNotify")
                .putExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), states);
    }

    private Object[] answer() throws InterruptedException {
        // Null after 20 seconds, which then fails the caller's assertion or index.
        return answers.poll(20, TimeUnit.SECONDS);
    }

    private Object state() throws InterruptedException {
        rn.getState(answers::add);
        return answer()[0];
    }

    private ActivityController<AlexaLoginActivity> openPage() {
        // Takes the next started activity from the queue; it must be the login page, which is
        // built from that intent and only created.
        Intent intent = shadowOf(MainApplication.instance).getNextStartedActivity();
        assertEquals(AlexaLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlexaLoginActivity.class, intent).create();
    }

    /** Plays the user at the page: the redirect given, or the one the stand-in's page answers. */
    private Object[] loginAtPage(String redirect) throws Exception {
        rn.login(answers::add);
        // The page's WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) openPage().get().findViewById(android.R.id.content)).getChildAt(0);
        if (redirect == null) {
            // The sign-in host in the page's URL is pointed at the server's /lwa path. Redirects
            // are not followed, so the 302 and its Location can be read.
            String url = shadowOf(web).getLastLoadedUrl().replace("https://www.amazon.com", StandInServer.BASE + "/lwa");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            assertEquals(302, c.getResponseCode());
            redirect = c.getHeaderField("Location");
        }
        // True means the page's client took the redirect itself, which completes the login and
        // yields the callback answer.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        return answer();
    }

    /** The token expires; the next event's check finds out. */
    private void checkTokenExpired() throws Exception {
        // An expiry of 0 lies in the past, so the check made while sending the event refreshes the
        // token. The empty task's get returns once the work queued before it on the send-event
        // thread is done.
        prefs.edit().putLong("token_expires_at", 0).commit();
        manager.sendExpectSpeechTimeoutEvent(null);
        ThreadPoolUtil.getInstance().getSendEventThread().submit(() -> { }).get();
    }
}
