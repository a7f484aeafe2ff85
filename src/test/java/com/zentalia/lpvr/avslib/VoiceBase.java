/*
 * Base class for Robolectric voice tests. Each test gets a StandInServer and the LPAVSManager
 * singleton in setUp, and tearDown stops speech, the server and the stored tokens, in that order.
 * A test calls login() to sign in and waits for the connection service's network state. It then
 * drives recognition with recognize(), which starts speech, feeds headset packets through the
 * manager's device listener and lets the 8 s cap run out on the main looper's clock. The await
 * helpers run the main looper without moving its clock, while idle(d) moves it forward; opus() and
 * packet() build the audio that feed() delivers.
 */
package com.zentalia.lpvr.avslib;

import static com.zentalia.lpvr.blelib.instruction.InstructionConstants.CONNECTED_COMMAND;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dramevex.MainApplication;
import com.zentalia.lpvr.blelib.Headset;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.standin.StandInServer;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The voice tests' setup: stand-in server, login, waits that run the main looper, headset audio. */
@RunWith(RobolectricTestRunner.class)
public abstract class VoiceBase {
    StandInServer server;
    LPAVSManager m;

    @Before
    public void setUp() {
        server = StandInServer.start();
        m = LPAVSManager.getInstance(MainApplication.instance);
        // Runs tasks already due on the main looper, so work posted while the manager was created
        // is done before the test starts.
        idle(Duration.ZERO);
        // Every media file the player opens reports a duration of 200 and no preparation delay, so
        // playback ends quickly on the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void tearDown() {
        // The manager is a singleton kept across tests, so its playback is interrupted here rather
        // than left running into the next test.
        m.getPlayer().interruptSpeech();
        server.stop();
        // Stored tokens are cleared so the next test starts signed out.
        TokenManager.clearTokens(m.context);
    }

    /** Signs in at the stand-in as the sign-in page does (AlexaLoginActivity hands its code on); the downchannel opens. */
    public static LPAVSManager logIn(StandInServer server) throws InterruptedException {
        LPAVSManager manager = LPAVSManager.getInstance(MainApplication.instance);
        idle(Duration.ZERO);
        manager.getAccount().setAlexaProfile(new AlexaProfile("standin-client", "standin-product", "standin-secret"));
        // The open count is read before the code is handed on, so awaitDownchannel waits for an
        // open caused by this sign-in and not an earlier one; it gives up after 20000 ms.
        int opens = server.downchannelOpens();
        // Calls the sign-in listener directly with a code the server issues for the client id of
        // the profile set just above.
        manager.getAccount().getAmazonAlexaRequestListener().onSuccess(server.issueCode("standin-client"));
        assertTrue(server.awaitDownchannel(opens, 20000));
        return manager;
    }

    void login() throws Exception {
        logIn(server);
        // login() waits until the network state is non-zero, then resets the speech state to idle.
        await(() -> network() != 0);
        m.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
    }

    /** A new Bluetooth manager, as at the app's start (the manager outlives each test's app). */
    void transport(int protocol) {
        ReflectionHelpers.setField(m, "btManager", null);
        m.setProtocolType(protocol);
    }

    Headset connected(Headset h, String name, String project) throws Exception {
        // The app's first write after connecting must be CONNECTED_COMMAND; any other first write
        // fails the test here.
        assertArrayEquals(CONNECTED_COMMAND, h.awaitWrite());
        h.sendInfo("{\"DeviceName\":\"" + name + "\",\"Project\":\"" + project + "\",\"MainVersion\":\"2.1\",\"SubVersion\":\"4\"}");
        // Headset.await moves the looper clock 50 ms per round, unlike this class's await.
        Headset.await(() -> Headset.bt().getState() == 0);
        await(() -> network() != 0); // the device information reopens the downchannel
        return h;
    }

    /** Skips the headset's writes up to the next `command`. */
    static void awaitCommand(Headset h, byte[] command) {
        byte[] w;
        // Only the first byte selects the packet. Writes with another first byte are dropped, and
        // the first write that shares it must then match `command` in full.
        do {
            w = h.awaitWrite();
        } while (w[0] != command[0]);
        assertArrayEquals(command, w);
    }

    int network() {
        // Reads the private connectionService field by reflection; login() and connected() wait
        // for this value to be non-zero.
        return ReflectionHelpers.<ZentaLiaAVSConnectionService>getField(m, "connectionService").getNetworkState();
    }

    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Runs the main looper without moving its clock. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of 10 ms wall time, about 20 s. Each round runs only tasks already
        // due, so delayed timers on the looper never fire here.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle(Duration.ZERO);
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails the test instead
        // of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    StandInServer.Event event(String name) throws InterruptedException {
        // A one-element array carries the match out of the lambda; the first event with that name
        // wins.
        StandInServer.Event[] e = new StandInServer.Event[1];
        await(() -> (e[0] = server.events().stream().filter(x -> x.name.equals(name)).findFirst().orElse(null)) != null);
        return e[0];
    }

    long count(String name) {
        // Counts without waiting, so it sees only the events the server holds at that moment.
        return server.events().stream().filter(x -> x.name.equals(name)).count();
    }

    void awaitRunning(boolean running) throws InterruptedException {
        await(() -> m.getSpeechSender().isRunning() == running);
    }

    void awaitUploaded(int bytes) throws InterruptedException {
        // recordedBytes is the manager's private count of uploaded audio, read by reflection.
        await(() -> ReflectionHelpers.<Integer>getField(m, "recordedBytes") >= bytes);
    }

    /** The Recognize that trigger starts (with these packets), ended by the 8 s cap once `bytes` went up. */
    StandInServer.Event recognize(Runnable trigger, int bytes, byte[]... packets) throws Exception {
        // Old events are cleared so that event("Recognize") below finds this recognition's event.
        server.clearEvents();
        trigger.run();
        awaitRunning(true);
        for (byte[] p : packets) {
            feed(p);
        }
        awaitUploaded(bytes);
        // Once the upload reaches `bytes`, 7 s on the looper clock must leave the sender running.
        // Two more seconds, 9 s in all, must pass the 8 s cap, stop the sender and set
        // recognizeTimedOut.
        idle(Duration.ofSeconds(7));
        assertTrue(m.getSpeechSender().isRunning());
        idle(Duration.ofSeconds(2));
        awaitRunning(false);
        assertTrue(m.recognizeTimedOut);
        return event("Recognize");
    }

    void feed(byte[] data) {
        // Delivers data as if the headset had sent it, through the manager's private device
        // listener.
        ReflectionHelpers.<DeviceListener>getField(m, "deviceListener").onDataReceived(data);
    }

    /** The microphone: 0x40 bytes on every tenth read, none on the others. */
    static void microphone() {
        // Reads 0, 10, 20 and so on return n bytes, and all other reads return 0; the buffer is
        // filled on every read either way.
        int[] calls = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                Arrays.fill(b, off, off + n, (byte) 0x40);
                return calls[0]++ % 10 == 0 ? n : 0;
            }
        });
    }

    static void assertMicrophone(byte[] audio) {
        // Only the first two bytes of the audio are compared.
        assertArrayEquals(new byte[]{0x40, 0x40}, Arrays.copyOf(audio, 2));
    }

    /** 40-byte Opus frames (16 kbit/s, 20 ms): `loud` of a tone, then `quiet` of silence. */
    static byte[] opus(int loud, int quiet) throws Exception {
        // At 16 kHz mono, a 320-sample frame is 20 ms. At a constant 16 kbit/s that is 320 bits,
        // so every frame encodes to exactly 40 bytes, which the assert in the loop checks.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false);
        byte[] out = new byte[(loud + quiet) * 40];
        short[] pcm = new short[320];
        for (int f = 0; f < loud + quiet; f++) {
            for (int i = 0; i < 320; i++) {
                // The sample index f * 320 + i keeps counting across frames, so the 440 Hz tone
                // keeps its phase at frame edges; an amplitude of 12000 stays within the short
                // range.
                pcm[i] = f < loud ? (short) (12000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000)) : 0;
            }
            // Frame f lands at offset f * 40; for example, opus(2, 1) gives 120 bytes: two tone
            // frames, then one frame of silence.
            assertEquals(40, encoder.encode(pcm, 0, 320, out, f * 40, 40));
        }
        return out;
    }

    static byte[] packet(byte[] payload, int from, int to) {
        // Three header bytes (the first two 0xFF, the third left 0), then payload[from, to);
        // packet(x, 0, 40) is 43 bytes long.
        byte[] p = new byte[to - from + 3];
        p[0] = p[1] = (byte) 0xFF;
        System.arraycopy(payload, from, p, 3, to - from);
        return p;
    }
}
