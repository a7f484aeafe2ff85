package com.zentalia.lpvr.avslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.zentalia.standin.StandInServer;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared setup of the voice tests: the stand-in server, the manager, login, and waits that run the main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Headset.RealSleep.class)
public abstract class VoiceBase {

    StandInServer server;
    LPAVSManager m;

    @Before
    public void setUp() {
        server = StandInServer.start();
        m = LPAVSManager.getInstance(MainApplication.instance);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void tearDown() {
        m.getPlayer().interruptSpeech();
        server.stop();
        TokenManager.clearTokens(m.context);
    }

    void login() throws Exception {
        String code = server.issueCode("cid", LPAlexaAccount.DEFAULT_URL);
        TokenManager.exchangeAuthorizationCode(m.context, code, new AlexaProfile("cid", "pid", "secret"),
                new TokenManager.TokenResponseCallback() {
                    public void onTokenResponse(TokenManager.TokenResponse r) {
                    }

                    public void onError(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        m.openDownchannelThread();
        await(() -> network() != 0);
        m.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
    }

    /** A new Bluetooth manager for the protocol, as at the app's start (the manager is a singleton across tests). */
    void transport(int protocol) {
        ReflectionHelpers.setField(m, "btManager", null);
        m.setProtocolType(protocol);
    }

    int network() {
        return ReflectionHelpers.<ZentaLiaAVSConnectionService>getField(m, "connectionService").getNetworkState();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    StandInServer.Event event(String name) throws InterruptedException {
        StandInServer.Event[] found = new StandInServer.Event[1];
        await(() -> (found[0] = server.events().stream().filter(e -> e.name.equals(name)).findFirst().orElse(null)) != null);
        return found[0];
    }

    long count(String name) {
        return server.events().stream().filter(e -> e.name.equals(name)).count();
    }

    /** The Recognize that trigger starts, with `packets` from the headset, ended by the 8 s cap once `bytes` went up. */
    StandInServer.Event recognize(Runnable trigger, int bytes, byte[]... packets) throws Exception {
        server.clearEvents();
        trigger.run();
        await(() -> m.getSpeechSender().isRunning());
        for (byte[] p : packets) {
            feed(p);
        }
        awaitUploaded(bytes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(m.getSpeechSender().isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> !m.getSpeechSender().isRunning());
        assertTrue(m.recognizeTimedOut);
        return event("Recognize");
    }

    /** The microphone: a loud chunk on every tenth read, nothing on the others. */
    static void microphone() {
        int[] calls = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                if (calls[0]++ % 10 != 0) {
                    return 0;
                }
                for (int i = 0; i + 3 < n; i += 4) {
                    b[off + i] = 0x40;
                    b[off + i + 1] = 0x1F;
                    b[off + i + 2] = (byte) 0xC0;
                    b[off + i + 3] = (byte) 0xE0;
                }
                return n;
            }
        });
    }

    void awaitUploaded(int bytes) throws InterruptedException {
        await(() -> ReflectionHelpers.<Integer>getField(m, "recordedBytes") >= bytes);
    }

    static void drain() throws Exception {
        ThreadPoolUtil.getInstance().getDecodeSoundDataThread().submit(() -> { }).get();
    }

    void feed(byte[] data) {
        ((DeviceListener) ReflectionHelpers.getField(m, "deviceListener")).onDataReceived(data);
    }

    /** 40-byte Opus frames (16 kbit/s CBR, 20 ms): `loud` of a 440 Hz tone, then `quiet` of silence. */
    static byte[] opus(int loud, int quiet) throws Exception {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short[] pcm = new short[320];
        byte[] frame = new byte[40];
        for (int f = 0; f < loud + quiet; f++) {
            for (int i = 0; i < 320; i++) {
                pcm[i] = f < loud ? (short) (12000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000)) : 0;
            }
            assertEquals(40, encoder.encode(pcm, 0, 320, frame, 0, 40));
            out.write(frame);
        }
        return out.toByteArray();
    }

    static byte[] packet(byte[] payload, int from, int to) {
        byte[] p = new byte[to - from + 3];
        p[0] = p[1] = (byte) 0xFF;
        System.arraycopy(payload, from, p, 3, to - from);
        return p;
    }
}
