/*
 * Holds one queued event's JSON and its result callback, both fixed at construction. The JSON is
 * kept as a finished string, so anything in it, such as the context, stays as it was when the
 * string was built.
 */
package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

/**
 * An event waiting in LPAVSManager's queue: its JSON and the callback told of the result (may be null). The
 * manager always passes "" as the user agent, so it is not kept.
 */
public class EventQueueEntity {
    private String eventData;
    private AvsSendEventCallback callback;

    public EventQueueEntity(String eventData, String userAgent, AvsSendEventCallback callback) {
        this.eventData = eventData;
        this.callback = callback;
    }

    public String getEventData() {
        return eventData;
    }

    public AvsSendEventCallback getCallback() {
        return callback;
    }
}
