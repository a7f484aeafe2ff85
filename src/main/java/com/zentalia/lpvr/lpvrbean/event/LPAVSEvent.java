/*
 * Builds the JSON text of each outgoing AVS event. Every public method fills a payload and names
 * its namespace and event. getEvent then adds a header with a fresh random messageId and wraps it
 * with the current client context from the ContextPool singleton. The context is read when the
 * event is built, so ContextPool.setVolumeState must run first if the context should show a new
 * volume. Only Recognize also gets a dialogRequestId.
 */
package com.zentalia.lpvr.lpvrbean.event;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;

import java.util.List;
import java.util.UUID;

/**
 * The AVS v20160207 events the SDK sends, as JSON:
 * {"context":[...],"event":{"header":{"namespace","name","messageId"},"payload":{...}}}.
 */
public class LPAVSEvent {

    /**
     * The settings go through Gson, so each Setting becomes {"key":"locale","value":...} inside
     * the "settings" array.
     */
    public static String getSettingsUpdated(List<Setting> settings) {
        JsonObject payload = new JsonObject();
        payload.add("settings", new Gson().toJsonTree(settings));
        return getEvent("Settings", "SettingsUpdated", payload);
    }

    /**
     * For example, volume 50 with muted false gives the payload {"volume":50,"muted":false}; the
     * context beside it still shows whatever ContextPool holds.
     */
    public static String getVolumeChangedEvent(long volume, boolean muted) {
        return getEvent("Speaker", "VolumeChanged", getVolumePayload(volume, muted));
    }

    /**
     * Same payload as VolumeChanged; only the event name differs.
     */
    public static String getMuteEvent(long volume, boolean muted) {
        return getEvent("Speaker", "MuteChanged", getVolumePayload(volume, muted));
    }

    public static String getExpectSpeechTimedOutEvent() {
        return getEvent("SpeechRecognizer", "ExpectSpeechTimedOut", new JsonObject());
    }

    /**
     * inactiveSeconds goes in as a number; for example, 3600 gives {"inactiveTimeInSeconds":3600}.
     */
    public static String getUserInactivityReportEvent(long inactiveSeconds) {
        JsonObject payload = new JsonObject();
        payload.addProperty("inactiveTimeInSeconds", inactiveSeconds);
        return getEvent("System", "UserInactivityReport", payload);
    }

    public static String getSpeechStartedEvent(String token) {
        return getEvent("SpeechSynthesizer", "SpeechStarted", getTokenPayload(token));
    }

    public static String getSpeechFinishedEvent(String token) {
        return getEvent("SpeechSynthesizer", "SpeechFinished", getTokenPayload(token));
    }

    /**
     * PlaybackController events carry an empty payload object rather than no payload.
     */
    public static String getPlayCommandIssuedEvent() {
        return getEvent("PlaybackController", "PlayCommandIssued", new JsonObject());
    }

    public static String getPauseCommandIssuedEvent() {
        return getEvent("PlaybackController", "PauseCommandIssued", new JsonObject());
    }

    public static String getNextCommandIssuedEvent() {
        return getEvent("PlaybackController", "NextCommandIssued", new JsonObject());
    }

    public static String getPreviousCommandIssuedEvent() {
        return getEvent("PlaybackController", "PreviousCommandIssued", new JsonObject());
    }

    public static String getSetAlertSucceededEvent(String token) {
        return getEvent("Alerts", "SetAlertSucceeded", getTokenPayload(token));
    }

    public static String getSetAlertFailedEvent(String token) {
        return getEvent("Alerts", "SetAlertFailed", getTokenPayload(token));
    }

    public static String getDeleteAlertSucceededEvent(String token) {
        return getEvent("Alerts", "DeleteAlertSucceeded", getTokenPayload(token));
    }

    public static String getAlertStartedEvent(String token) {
        return getEvent("Alerts", "AlertStarted", getTokenPayload(token));
    }

    public static String getAlertStoppedEvent(String token) {
        return getEvent("Alerts", "AlertStopped", getTokenPayload(token));
    }

    private static JsonObject getVolumePayload(long volume, boolean muted) {
        JsonObject payload = new JsonObject();
        payload.addProperty("volume", volume);
        payload.addProperty("muted", muted);
        return payload;
    }

    /**
     * A null token is still sent as a "token" key with a JSON null value, because addProperty
     * stores a JsonNull.
     */
    private static JsonObject getTokenPayload(String token) {
        JsonObject payload = new JsonObject();
        payload.addProperty("token", token);
        return payload;
    }

    /**
     * SpeechRecognizer.Recognize for 16 kHz 16-bit mono audio, with its own dialog request id.
     */
    public static String getRecognizeEvent(String profile, Initiator initiator) {
        JsonObject payload = new JsonObject();
        payload.addProperty("profile", profile);
        payload.addProperty("format", "AUDIO_L16_RATE_16000_CHANNELS_1");
        // Without an initiator the key is left out entirely rather than sent as null.
        if (initiator != null) {
            payload.add("initiator", new Gson().toJsonTree(initiator));
        }
        // A fresh UUID is made on every call, so every Recognize opens a new dialog; this UUID
        // becomes the dialogRequestId in the header.
        return getEvent("SpeechRecognizer", "Recognize", payload, UUID.randomUUID().toString());
    }

    private static String getEvent(String namespace, String name, JsonObject payload) {
        return getEvent(namespace, name, payload, null);
    }

    /**
     * messageId is a new random UUID on every call, so two builds of the same event never share
     * one.
     */
    private static String getEvent(String namespace, String name, JsonObject payload, String dialogRequestId) {
        JsonObject header = new JsonObject();
        header.addProperty("namespace", namespace);
        header.addProperty("name", name);
        header.addProperty("messageId", UUID.randomUUID().toString());
        if (dialogRequestId != null) {
            header.addProperty("dialogRequestId", dialogRequestId);
        }

        JsonObject event = new JsonObject();
        event.add("header", header);
        event.add("payload", payload);

        JsonObject root = new JsonObject();
        // The context string is parsed back into a JsonArray so that it nests as JSON rather than
        // as an escaped string.
        root.add("context", JsonParser.parseString(ContextPool.getInstance().getContext()));
        root.add("event", event);
        return root.toString();
    }
}
