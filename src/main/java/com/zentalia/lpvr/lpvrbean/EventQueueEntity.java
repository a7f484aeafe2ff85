package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

/**
 * An event waiting in LPAVSManager's queue: its JSON, the User-Agent to send it with ("" for the default) and
 * the callback told of the result (may be null).
 */
public class EventQueueEntity {
    private String eventData;
    private String userAgent;
    private AvsSendEventCallback callback;

    public EventQueueEntity(String eventData, String userAgent, AvsSendEventCallback callback) {
        this.eventData = eventData;
        this.userAgent = userAgent;
        this.callback = callback;
    }

    public String getEventData() {
        return eventData;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public AvsSendEventCallback getCallback() {
        return callback;
    }
}
