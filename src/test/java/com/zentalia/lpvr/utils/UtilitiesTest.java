/*
 * Robolectric tests that feed fixed inputs to the SDK's utilities and pin their outputs. The areas
 * covered are meter levels from headset PCM reaching an AVSListener, pause detection on PCM
 * samples, parsers that return null or "Unknown" on bad input, relative-day labels, long-array
 * joining and splitting, the Accept-Language mapping and the log tag list. The meter test shares
 * the levels list with the anonymous listener, and meter() clears it on each call. Tests that
 * change the default TimeZone or Locale put the saved value back in a finally block so later tests
 * see the usual defaults.
 */
package com.zentalia.lpvr.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dramevex.MainApplication;
import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.speechutils.DeviceRecorder;
import com.zentalia.lpvr.iotlib.okhttp.HttpHeaderUtil;
import com.zentalia.lpvr.log.AppLogTagUtil;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The utilities as the SDK uses them. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Holds every level the listener receives; meter() clears it first, so each call returns only
     * the levels from its own window.
     */
    private final List<Float> levels = new ArrayList<>();
    private final AVSListener listener = new AVSListener() {
        public void zentaLiaAVSMessageCome(LPAVSMessage message) { }
        public void zentaLiaAVSSpeechStateChange(int state) { }
        public void lpAvsRecorderModeRecord() { }
        public void lpAvsRecorderModePlayback() { }
        public void recordMeterLevel(float level) {
            // Checks that each level arrives on the main looper rather than on the decode thread
            // that wrote the PCM.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            levels.add(level);
        }
    };

    /** Headset PCM written on the decode thread, as LPAVSManager does; one 200 ms meter window. */
    private List<Float> meter(int... bytes) throws Exception {
        levels.clear();
        LPAVSManager.getInstance(MainApplication.instance).registerAVSListener(listener);
        DeviceRecorder recorder = new DeviceRecorder(MainApplication.instance);
        recorder.start();
        for (int b : bytes) {
            // Each argument byte fills a whole 320-byte buffer, so meter(10, 36) writes two
            // buffers, one per value.
            byte[] pcm = new byte[320];
            Arrays.fill(pcm, (byte) b);
            // Waiting up to 10 s on each submit keeps the writes in order and lets an exception
            // thrown by write fail the test as an ExecutionException.
            ThreadPoolUtil.getInstance().getDecodeSoundDataThread().submit(() -> recorder.write(pcm)).get(10, TimeUnit.SECONDS);
        }
        // Advances Robolectric's main-looper clock by one 200 ms window so that posted or delayed
        // level reports run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Returns a copy, because the next meter() call clears the shared list.
        return new ArrayList<>(levels);
    }

    @Test
    public void meterLevelsReachTheAvsListenerRoundedUp() throws Exception {
        // Two buffers in one window still give a single reported level, 0.3.
        assertEquals(Arrays.asList(0.3f), meter(10, 36));
        // Each row pairs a fill byte with the one level expected. For example, 3 and 5 both give
        // 0.05 and 8 and 10 both give 0.1, so values between steps land on the step above.
        Object[][] cases = {{3, 0.05f}, {5, 0.05f}, {8, 0.1f}, {10, 0.1f}, {23, 0.3f}, {50, 0.5f}, {96, 1.0f}};
        for (Object[] c : cases) {
            assertEquals("byte " + c[0], Arrays.asList((Float) c[1]), meter((Integer) c[0]));
        }
        // Above 1 no value is taken and nothing is reported.
        assertEquals(new ArrayList<Float>(), meter(120));
    }

    @Test
    public void aQuietSampleAfterALoudOneIsAPause() {
        byte[] loud = new byte[320], quiet = new byte[320];
        // Steps two bytes at a time to build little-endian 16-bit samples. Each quiet sample is
        // 0x0040 (64) because its high byte stays 0, while each loud sample is 0x1080 (4224).
        for (int i = 0; i < 320; i += 2) {
            loud[i] = (byte) 0x80; // 0x1080, little-endian: the low byte at or above 0x80 counts unsigned
            loud[i + 1] = 0x10;
            quiet[i] = 0x40;
        }
        // Clears VolumeWaveUtil's retained state, since isPausing judges a sample against earlier
        // ones and leftovers from other calls would change the result.
        VolumeWaveUtil.resetAllData();
        assertFalse(VolumeWaveUtil.isPausing(320, loud, new ArrayList<>()));
        // The same quiet sample counts as a pause only because the loud one came before it.
        assertTrue(VolumeWaveUtil.isPausing(320, quiet, new ArrayList<>()));
    }

    @Test
    public void parseFailureGivesNull() {
        // Surrounding whitespace is accepted, and Gson reads an untyped number into a Double,
        // hence 1.0.
        assertEquals(1.0, GsonCore.fromJson(" {\"a\":1} ", HashMap.class).get("a"));
        // Malformed JSON, null input and a null type each give null instead of an exception.
        assertNull(GsonCore.fromJson("{\"a\":", HashMap.class));
        assertNull(GsonCore.fromJson(null, HashMap.class));
        assertNull(GsonCore.fromModelJson("[1,", new TypeToken<List<Integer>>() { }));
        assertNull(GsonCore.fromModelJson("[1]", null));
        assertNull(GsonUtil.parseJsonToBean("{x", HashMap.class));
        assertNull(GsonUtil.parseJsonToList("", Integer[].class));
        // A JSON array requested as a map also gives null.
        assertNull(GsonUtil.parseJsonToMap("[1]"));
        // Only top-level keys are searched: "b" exists only inside "a", so the result is an empty
        // string.
        assertEquals("", GsonUtil.getFieldValue("{\"a\":{\"b\":1}}", "b"));
        // Unparseable or null dates give null, "Unknown" or false, never an exception.
        assertNull(StringUtils.toDate("yesterday"));
        assertEquals("Unknown", StringUtils.friendly_time("yesterday"));
        assertEquals("Unknown", StringUtils.friendly_time(null));
        assertFalse(StringUtils.isToday(null));
    }

    @Test
    public void friendlyTimeCountsLocalDays() throws Exception {
        // Saves the default zone, which the finally block restores.
        TimeZone saved = TimeZone.getDefault();
        // A fixed zone makes the midnight boundaries below the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // A fresh thread, so StringUtils' per-thread formatters take this zone.
            FutureTask<Void> task = new FutureTask<>(() -> {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar day = Calendar.getInstance();
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                String today = StringUtils.friendly_time(format.format(day.getTime()));
                // Midnight today is earlier the same day, so the label is in hours or minutes; at
                // 09:30 it would end in 小时前.
                assertTrue(today, today.endsWith("小时前") || today.endsWith("分钟前"));
                // Each row pairs a day offset with its label. The label is checked at both
                // 00:00:00 and 23:59:59 of that day, so days are counted by calendar date, not by
                // elapsed 24-hour spans.
                Object[][] cases = {{-1, "昨天"}, {-2, "前天"}, {-3, "3天前"}, {-10, "10天前"}};
                for (Object[] c : cases) {
                    day = Calendar.getInstance();
                    day.add(Calendar.DAY_OF_MONTH, (Integer) c[0]);
                    day.set(Calendar.HOUR_OF_DAY, 0);
                    day.set(Calendar.MINUTE, 0);
                    day.set(Calendar.SECOND, 0);
                    assertEquals(c[1], StringUtils.friendly_time(format.format(day.getTime())));
                    day.add(Calendar.SECOND, 86399);
                    assertEquals(c[1], StringUtils.friendly_time(format.format(day.getTime())));
                }
                // After the loop the time is 23:59:59 ten days back; one more day makes it eleven
                // days back, which is shown as a plain yyyy-MM-dd date.
                day.add(Calendar.DAY_OF_MONTH, -1);
                assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()),
                        StringUtils.friendly_time(format.format(day.getTime())));
                return null;
            });
            new Thread(task).start();
            // An assertion that fails inside the task surfaces here as an ExecutionException and
            // fails the test.
            task.get(10, TimeUnit.SECONDS);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void explodeAndImplodeRoundTrip() {
        // Covers zero, a negative value and a value beyond int range.
        long[] ids = {3, 0, -7, 1234567890123L};
        // Every value, the last included, is followed by '#'.
        assertEquals("3#0#-7#1234567890123#", StringUtils.implode(ids));
        assertArrayEquals(ids, StringUtils.explode(StringUtils.implode(ids)));
        // An empty field between two separators reads as 0.
        assertArrayEquals(new long[] {1, 0, 3}, StringUtils.explode("1##3"));
        // An empty array joins to "", and a blank string splits to an empty array.
        assertEquals("", StringUtils.implode(new long[0]));
        assertArrayEquals(new long[0], StringUtils.explode(" "));
    }

    @Test
    public void acceptLanguageFollowsThePhoneLanguage() {
        Locale saved = Locale.getDefault();
        // Each row pairs a phone locale tag with the expected header. For example, zh-HK maps to
        // zh-tw, a bare "zh" with no region falls back to en-us, and other listed languages get
        // one fixed region whatever the phone's region (de-AT gives de-de). Unlisted languages
        // such as sv-SE get en-us.
        String[][] cases = {{"zh-CN", "zh-cn"}, {"zh-TW", "zh-tw"}, {"zh-HK", "zh-tw"}, {"zh", "en-us"},
                {"de-AT", "de-de"}, {"ja-JP", "ja-jp"}, {"ko-KR", "ko-kr"}, {"it-IT", "it-it"},
                {"pt-BR", "pt-pt"}, {"fr-CA", "fr-fr"}, {"nl-BE", "nl-nl"}, {"es-MX", "es-es"},
                {"en-GB", "en-us"}, {"sv-SE", "en-us"}};
        try {
            for (String[] c : cases) {
                Locale.setDefault(Locale.forLanguageTag(c[0]));
                assertEquals(c[0], c[1], HttpHeaderUtil.makeAcceptLanguage());
            }
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void tagListHoldsEveryTag() throws Exception {
        HashSet<Object> tags = new HashSet<>();
        // getFields lists public fields, including inherited ones, and field.get(null) needs each
        // String field to be static.
        for (Field field : AppLogTagUtil.class.getFields()) {
            if (field.getType() == String.class) {
                tags.add(field.get(null));
            }
        }
        // Compared as sets, so order and duplicates in getTagsList do not matter, but any tag
        // missing from it, or any extra one, fails.
        assertEquals(tags, new HashSet<Object>(AppLogTagUtil.getTagsList()));
    }
}
