/*
 * Lazily created singleton holding the speaker volume and mute flag. setVolumeState and getContext
 * are synchronized on the same instance, so a context is never built from a volume and a mute flag
 * taken from two different updates. Until the first setVolumeState it reports volume 0, not muted.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The client context sent with events: the state of each interface the SDK reports (Speaker.VolumeState).
 */
public class ContextPool {
    private static ContextPool instance;

    private long volume;
    private boolean muted;

    private ContextPool() {
    }

    public static synchronized ContextPool getInstance() {
        if (instance == null) {
            instance = new ContextPool();
        }
        return instance;
    }

    /**
     * @param volume percent 0 to 100
     */
    public synchronized void setVolumeState(long volume, boolean muted) {
        this.volume = volume;
        this.muted = muted;
    }

    /**
     * @return the context as the JSON array of AVS v20160207 events
     */
    public synchronized String getContext() {
        // A new JSON array is built on every call; for example, volume 30 unmuted gives
        // [{"header":{"namespace":"Speaker","name":"VolumeState"},"payload":{"volume":30,"muted":false}}].
        JsonObject header = new JsonObject();
        header.addProperty("namespace", "Speaker");
        header.addProperty("name", "VolumeState");
        JsonObject payload = new JsonObject();
        payload.addProperty("volume", volume);
        payload.addProperty("muted", muted);
        JsonObject volumeState = new JsonObject();
        volumeState.add("header", header);
        volumeState.add("payload", payload);
        JsonArray context = new JsonArray();
        context.add(volumeState);
        return context.toString();
    }
}
