/*
 * Runs LPAWSIOTManager against StandInServer and a local mosquitto broker started once for the
 * class. The test writes contacts into an in-memory phone book and signs in for a token. It then
 * connects its own MQTT client as an observer that publishes shadow update/accepted documents as
 * cards and reads the device's reported answer for each card from the update topic. Cards are
 * checked through started activities and the subscribe callback, and location results land in
 * `got`. The last part stops the server and checks the stored registration, the rebuilt keystore
 * and the expired-token failures, in an order each step relies on.
 */
package com.zentalia.lpvr.iotlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.dramevex.MainApplication;
import com.zentalia.lpvr.avslib.TokenManager;
import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.standin.StandInServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** IoT control through LPAWSIOTManager.getInstance, against the /iot stand-in and mosquitto (stubs/mqtt). */
@RunWith(RobolectricTestRunner.class)
public class LPAWSIOTManagerTest {
    /**
     * Shadow topics of the thing named ID. ANDROID_ID is set to ID, and the test expects the
     * device to use it as its thing name and MQTT client id.
     */
    private static final String ID = "iot-dev-1", SHADOW = "$aws/things/" + ID + "/shadow/";
    /**
     * mosquitto's output goes here, where the test later looks for the device's disconnect.
     */
    private static final File BROKER_LOG = new File("target/mosquitto-test.log");
    /**
     * Static and shared by the class; the test stops it itself and sets it to null.
     */
    private static StandInServer server;
    private static Process broker;
    /**
     * The reported documents the device publishes to the update topic, in order.
     */
    private final BlockingQueue<String> published = new LinkedBlockingQueue<>();
    /**
     * Results from the subscribe callback and from IotCloudCallback, in the order they arrive.
     */
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private final Application app = MainApplication.instance;
    private MqttClient observer;

    @BeforeClass
    public static void startStandIns() throws Exception {
        server = StandInServer.start();
        broker = new ProcessBuilder("mosquitto", "-c", "stubs/mqtt/mosquitto.conf")
                .redirectErrorStream(true).redirectOutput(BROKER_LOG).start();
        // Polls the broker's port 8883 until a TCP connect succeeds, at most about 300 tries 100
        // ms apart.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 8883)) {
                break;
            } catch (Exception e) {
                assertTrue("mosquitto does not listen", i < 300);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        // May already be null when the test has stopped it.
        if (server != null) server.stop();
        // destroy and then waitFor, so the broker process is gone before the class finishes.
        broker.destroy();
        broker.waitFor();
    }

    @Test
    public void registersConnectsAndActsOnShadowCards() throws Exception {
        ContentResolver cr = app.getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, ID);
        // Registers the in-memory Phonebook under the contacts authority, so the app's contact
        // queries reach it.
        Robolectric.buildContentProvider(Phonebook.class).create(ContactsContract.AUTHORITY);
        // The number is stored with '-' and ' ' and comes back as 5550101, as the o2 card expects.
        contact("Anna Smith", "555-01 01");
        contact("Bob Anders", "5550202");
        contact("Bobby Jones", "5550303");
        // A contact without a number, which the several-match result must leave out.
        contact("Bobcat", null);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        String token = login();
        connectObserver();
        // Retained (the last argument), so the broker delivers it to the device whenever the
        // device subscribes to get/accepted; markers() counts each delivery in the log.
        observer.publish(SHADOW + "get/accepted", "get-marker".getBytes(), 1, true);

        LPAWSIOTManager iot = LPAWSIOTManager.getInstance(app);
        iot.setIotSubscribeCallback(new IotSubscribeCallback() {
            public void onContactsListMessageCome(List<ContactBean> contactBeans) { got.add(contactBeans); }
            public void onNovemberListMessageCome(NovemberBean novemberBean) { got.add(novemberBean); }
            public void onSelected(String content) { got.add("selected " + content); }
        });
        // The first document the device publishes marks it online.
        assertTrue(await(published::poll).contains("\"connect_status\": \"online\""));
        // The ternary gives null until the count is reached, which keeps await polling.
        await(() -> markers() == 1 ? true : null); // get/accepted subscribed (retained message arrived)

        // Call with a number; the reported document starts with "desired":null
        assertEquals("{\"state\":{\"desired\":null,\"reported\":{\"origin\":\"o1\",\"simpleCard\":\"Call\",\"result\":\"success\","
                + "\"resultObj\":{\"contactList\":[]}}}}", card("{\"simpleCard\":\"Call\",\"origin\":\"o1\",\"contactPhoneNumber\":\"5550100\"}"));
        // The call intent carries the card's number as a tel: URI.
        assertEquals("tel:5550100", nextCall());
        // the device's own echo is ignored: the next document is the one for the next card
        observer.publish(SHADOW + "update/accepted", "{\"state\":{\"desired\":null,\"reported\":{\"origin\":\"o1\"}}}".getBytes(), 1, false);
        // a name matching one contact (case-insensitive part of the name; number without '-' and ' ')
        assertTrue(card("{\"simpleCard\":\"Call\",\"origin\":\"o2\",\"contactName\":\"ANNA\"}").contains("\"origin\":\"o2\",\"simpleCard\":\"Call\","
                + "\"result\":\"success\",\"resultObj\":{\"contactList\":[{\"contactName\":\"Anna Smith\",\"contactPhoneNumber\":\"5550101\"}]}"));
        assertEquals("tel:5550101", nextCall());
        // several: the list goes to the callback (contacts without a number are left out), no call
        assertTrue(card("{\"simpleCard\":\"Call\",\"contactName\":\"bob\"}").contains("\"Bob Anders\""));
        // The callback's contact list holds Bob Anders and Bobby Jones; Bobcat has no number.
        List<?> list = (List<?>) got.poll();
        assertEquals(2, list.size());
        assertEquals("Bobby Jones", ((ContactBean) list.get(1)).getContactName());
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(card("{\"simpleCard\":\"Navigate\",\"navigateValue\":\"Central Station\",\"placeList\":[{\"placeId\":\"P1\"}]}")
                .contains("\"simpleCard\":\"Navigate\""));
        // A single place opens a view intent with the destination name and the place id as query
        // parameters.
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("Central Station", maps.getData().getQueryParameter("destination"));
        assertEquals("P1", maps.getData().getQueryParameter("destination_place_id"));
        // Two places go to the callback as a NovemberBean instead, and no activity starts.
        card("{\"simpleCard\":\"Navigate\",\"navigateValue\":\"Cafe\",\"placeList\":[{\"placeId\":\"A\"},{\"placeId\":\"B\"}]}");
        NovemberBean places = (NovemberBean) got.poll();
        assertEquals("Cafe", places.getNavigateValue());
        assertEquals("B", places.getPlaceList().get(1).getPlaceId());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(card("{\"simpleCard\":\"Page\",\"ordinalNumber\":\"2\"}").contains("\"simpleCard\":\"Page\""));
        // A Page card hands its ordinalNumber to onSelected.
        assertEquals("selected 2", got.poll());

        // locations through the /iot stand-in
        iot.iotUploadDefaultLocation(new DefaultLocationUpload("SN1", "Home", 1.5, 2.5), cloud());
        // The callback's ResponseEntity shows that the server accepted the upload.
        assertTrue(await(got::poll) instanceof ResponseEntity);
        iot.iotGetDefaultLocation("SN1", cloud());
        assertEquals("Home", ((ResponseEntity) await(got::poll)).getResult().getAsJsonObject().get("address").getAsString());
        iot.iotGetDefaultLocation("", cloud());
        // An empty serial number fails with a message, which is read from got at once without
        // waiting.
        assertEquals("Incomplete information...", got.poll());
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.25);
        here.setLongitude(11.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The upload reads the last known GPS fix set here.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        iot.iotUploadLocation();
        // The test reads the stored location back from the server using the signed-in token.
        Request stored = new Request.Builder().url(StandInServer.BASE + "/iot/location?serialNum=" + ID)
                .header("Authorization", "Bearer " + token).build();
        // Polls until the server returns a body with a result; returning null keeps await going.
        String location = await(() -> {
            String body = new OkHttpClient().newCall(stored).execute().body().string();
            return body.contains("result") ? body : null;
        });
        assertTrue(location, location.contains("\"latitude\":48.25") && location.contains("\"longitude\":11.5"));

        iot.disconnect();
        // The broker's log shows that the device's MQTT client disconnected.
        await(() -> Files.readString(BROKER_LOG.toPath()).contains("Client " + ID + " disconnected") ? true : null);
        // with the stand-in server gone, only the stored registration can connect again
        server.stop();
        server = null;
        // With no server left to ask, registerDevice(false) connects from the registration stored
        // earlier.
        iot.registerDevice(false);
        assertTrue(await(published::poll).contains("online"));
        // Subscribing again delivers the retained marker a second time.
        await(() -> markers() == 2 ? true : null);
        // a keystore without the registration's certificate gets it saved again
        new File(app.getFilesDir(), "iot_keystore").delete();
        iot.registerDevice(false);
        assertTrue(await(published::poll).contains("online"));
        // an expired token that can't be refreshed is a failure of both location calls
        AvsUtil.getPreferences(app).edit().putLong("token_expires_at", 0).apply();
        iot.iotGetDefaultLocation("SN1", cloud());
        assertTrue(await(got::poll) instanceof Exception);
        iot.iotUploadDefaultLocation(new DefaultLocationUpload("SN1", "Home", 1.5, 2.5), cloud());
        assertTrue(await(got::poll) instanceof Exception);
        iot.disconnect();
        observer.disconnect();
    }

    private String login() {
        String[] token = new String[1];
        // token[0] is read right after the call, so the callback must have run by then or null is
        // returned; an error fails the test.
        TokenManager.exchangeAuthorizationCode(app, server.issueCode("iot-client"),
                new AlexaProfile("iot-client", "iot-product", "iot-secret"), new TokenManager.TokenResponseCallback() {
                    public void onTokenResponse(TokenManager.TokenResponse response) { token[0] = response.accessToken; }
                    public void onError(Exception error) { throw new AssertionError(error); }
                });
        return token[0];
    }

    private void connectObserver() throws Exception {
        String dir = app.getCacheDir().getPath();
        // Stores the broker's client certificate and key in a keystore under the cache dir, then
        // loads that keystore.
        AWSIotKeystoreHelper.saveCertificateAndPrivateKey("observer", read("client.crt"), read("client.key"), dir, "observer", "pw");
        KeyStore keyStore = AWSIotKeystoreHelper.getIotKeystore("observer", dir, "observer", "pw");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key manager is opened with the helper's internal keystore password.
        kmf.init(keyStore, AWSIotKeystoreHelper.AWS_IOT_INTERNAL_KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given, so JSSE's default trust decides on the broker's
        // certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(ssl.getSocketFactory());
        observer = new MqttClient("ssl://" + StandInServer.IOT_ENDPOINT + ":8883", "observer", new MemoryPersistence());
        observer.connect(options);
        // The device's reported answers arrive on the plain update topic.
        observer.subscribe(SHADOW + "update", (topic, m) -> published.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/mqtt", name)), StandardCharsets.US_ASCII);
    }

    /** Publishes a card as the shadow service would and returns the reported document the device answers with. */
    private String card(String desired) throws Exception {
        // The desired document is wrapped as state.desired and published at QoS 1 without retain.
        observer.publish(SHADOW + "update/accepted", ("{\"state\":{\"desired\":" + desired + "}}").getBytes(), 1, false);
        // Waits for the next document the device publishes.
        return await(published::poll);
    }

    private String nextCall() {
        // Fails if the next started activity is not a call.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getDataString();
    }

    private long markers() {
        // Counts the IOT_TAG log lines ending in "response = get-marker", one for each marker the
        // device received.
        return ShadowLog.getLogsForTag("IOT_TAG").stream().filter(l -> l.msg.endsWith("response = get-marker")).count();
    }

    private void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put(Contacts.DISPLAY_NAME, name);
        // The new contact's row id links the phone row below.
        long id = ContentUris.parseId(app.getContentResolver().insert(Contacts.CONTENT_URI, v));
        if (number != null) {
            v = new ContentValues();
            // Phone.CONTACT_ID and Phone.NUMBER name the columns contact_id and data1 of the
            // phones table.
            v.put(Phone.CONTACT_ID, id);
            v.put(Phone.NUMBER, number);
            app.getContentResolver().insert(Phone.CONTENT_URI, v);
        }
    }

    private IotCloudCallback cloud() {
        return new IotCloudCallback() {
            // Each outcome is queued in `got`: a response, a message or an exception.
            public void onSuccess(ResponseEntity responseEntity) { got.add(responseEntity); }
            public void onFailure(String message) { got.add(message); }
            public void onFailure(Exception e) { got.add(e); }
        };
    }

    /** Idles the main looper until the value is there (30 s at most). */
    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // idle() runs the tasks that are due without moving the looper clock.
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            // The first non-null value ends the wait; null means try again.
            if (v != null) return v;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The phone book: contacts and their phone numbers, queried with the selection as given. */
    public static class Phonebook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database, new for each provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
            return true;
        }

        private static String table(Uri uri) {
            // Only Phone.CONTENT_URI maps to phones; any other URI, Contacts.CONTENT_URI included,
            // uses contacts.
            return uri.equals(Phone.CONTENT_URI) ? "phones" : "contacts";
        }

        /**
         * Selection and arguments go straight to SQLite, with no grouping.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return db.query(table(uri), p, s, a, null, null, o); }
        /**
         * Returns the URI with the new row id appended, which contact() parses back.
         */
        public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, db.insert(table(uri), null, v)); }
        public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report 0 rows.
         */
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
