package com.dramevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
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
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J2: the Alexa account from JS through LPAlexaAccountRN, against the Login with Amazon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LPAlexaAccountRNTest {
    private final List<Object> states = new CopyOnWriteArrayList<>();
    private StandInServer server = StandInServer.start();
    private LPAVSManager manager;
    private LPAlexaAccountRN rn;

    @Before
    public void setUp() {
        ReactApplicationContext ctx = new ReactApplicationContext(MainApplication.instance);
        ctx.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            if ("LPVSAccountStateChangeNotify".equals(name)) states.add(data);
        });
        for (NativeModule m : MainApplication.instance.getPackages().get(0).createNativeModules(ctx)) {
            if (m instanceof LPAlexaAccountRN) rn = (LPAlexaAccountRN) m;
        }
        manager = LPAVSManager.getInstance(MainApplication.instance);
        ctx.onHostResume(null);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginStateAndLogoutFromJs() throws Exception {
        assertEquals(List.of(2), states);
        assertArrayEquals(new Object[]{null, 1}, login().poll(20, TimeUnit.SECONDS));
        // The Bluetooth manager sets the profile of device_list.json's btsmart entry.
        manager.getAccount().setAlexaProfile(new AlexaProfile("YOUR_CLIENT_ID", "YOUR_PRODUCT_ID", "YOUR_CLIENT_SECRET"));

        BlockingQueue<Object[]> answer = login();
        openPage().destroy();
        assertArrayEquals(new Object[]{null, 2}, answer.poll(20, TimeUnit.SECONDS));

        assertArrayEquals(new Object[]{null, 0}, loginAtPage(null).poll(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals(0, states.get(states.size() - 1));
        assertArrayEquals(new Object[]{0}, call(false));
        ZentaLiaAVSConnectionService service = ReflectionHelpers.getField(manager, "connectionService");
        assertTrue(server.awaitDownchannel(0, 20000));
        for (int i = 0; i < 400 && service.getNetworkState() == 0; i++) Thread.sleep(50);
        assertNotEquals(0, service.getNetworkState());

        assertArrayEquals(new Object[]{null, 0}, call(true));
        assertArrayEquals(new Object[]{2}, call(false));
        assertEquals(0, service.getNetworkState());
        states.clear();
        ShadowLooper.idleMainLooper();
        rn.onHostResume();
        assertEquals(2, states.get(states.size() - 1));
    }

    @Test
    public void tokenRules() throws Exception {
        AlexaProfile profile = new AlexaProfile("YOUR_CLIENT_ID", "YOUR_PRODUCT_ID", "YOUR_CLIENT_SECRET");
        LPAlexaAccount account = manager.getAccount();
        account.setAlexaProfile(profile);
        // A code the sign-in service never issued is refused.
        assertArrayEquals(new Object[]{null, 1}, loginAtPage(LPAlexaAccount.DEFAULT_URL + "?code=ANforged").poll(20, TimeUnit.SECONDS));
        assertEquals(2, account.getState());
        assertArrayEquals(new Object[]{null, 0}, loginAtPage(null).poll(20, TimeUnit.SECONDS));

        // An expired token is refreshed.
        SharedPreferences prefs = AvsUtil.getPreferences(MainApplication.instance);
        String first = check(account)[0];
        prefs.edit().putLong("token_expires_at", 0).commit();
        String[] refreshed = check(account);
        assertNotEquals(first, refreshed[0]);

        // No answer from the token endpoint: state 1, the tokens stay.
        prefs.edit().putLong("token_expires_at", 0).commit();
        server.stop();
        assertEquals("io", check(account)[1]);
        assertEquals(1, account.getState());
        assertTrue(prefs.contains("refresh_token") && prefs.contains("client_id_112017"));

        // A stand-in that never issued the refresh token refuses it: not logged in, tokens gone.
        server = StandInServer.start();
        assertEquals("refused", check(account)[1]);
        assertEquals(2, account.getState());
        assertFalse(prefs.contains("refresh_token") || prefs.contains("client_id_112017"));
    }

    private BlockingQueue<Object[]> login() {
        BlockingQueue<Object[]> answer = new LinkedBlockingQueue<>();
        rn.login(args -> answer.add(args));
        return answer;
    }

    private Object[] call(boolean logout) throws InterruptedException {
        BlockingQueue<Object[]> answer = new LinkedBlockingQueue<>();
        if (logout) rn.logout(args -> answer.add(args)); else rn.getState(args -> answer.add(args));
        return answer.poll(20, TimeUnit.SECONDS);
    }

    private ActivityController<AlexaLoginActivity> openPage() {
        Intent intent = shadowOf(MainApplication.instance).getNextStartedActivity();
        assertEquals(AlexaLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlexaLoginActivity.class, intent).create();
    }

    /** Plays the user at the page: the redirect given, or the one the stand-in's page answers. */
    private BlockingQueue<Object[]> loginAtPage(String redirect) throws Exception {
        BlockingQueue<Object[]> answer = login();
        AlexaLoginActivity page = openPage().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        if (redirect == null) {
            String url = shadowOf(web).getLastLoadedUrl().replace("https://www.amazon.com", StandInServer.BASE + "/lwa");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            assertEquals(302, c.getResponseCode());
            redirect = c.getHeaderField("Location");
            c.disconnect();
        }
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        return answer;
    }

    /** checkLoggedIn's answer: {token, null} or {null, how it failed}. */
    private static String[] check(LPAlexaAccount account) throws InterruptedException {
        BlockingQueue<String[]> answer = new LinkedBlockingQueue<>();
        account.checkLoggedIn(new AvsAccountStateCallback() {
            @Override
            public void onAccountValid(String token) {
                answer.add(new String[]{token, null});
            }

            @Override
            public void onFailure(Exception e) {
                answer.add(new String[]{null, e instanceof IOException ? "io" : "refused"});
            }

            @Override
            public void onAccountNotLogin() {
                answer.add(new String[]{null, "NotLogin"});
            }
        });
        return answer.poll(20, TimeUnit.SECONDS);
    }
}
