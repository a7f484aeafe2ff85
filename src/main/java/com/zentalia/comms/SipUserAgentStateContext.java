package com.zentalia.comms;

/**
 * Snapshot of the Sip User Agent state and its current call, built by native code.
 */
public class SipUserAgentStateContext {
    /**
     * Public mutable fields with no checks; native code sets the values.
     * sipUserAgentState: 0 unregistered, 1 idle (registered), 2 inbound ringing, 3 active, 4 stopping.
     */
    public int sipUserAgentState;
    public int callType;
    public String displayName;
    public boolean selfMuted;
    public boolean otherMuted;

    @Override
    public String toString() {
        // String fields are quoted, so a null value prints as 'null'.
        return "SipUserAgentStateContext{" +
                "sipUserAgentState=" + sipUserAgentState +
                ", callType=" + callType +
                ", displayName='" + displayName + '\'' +
                ", selfMuted=" + selfMuted +
                ", otherMuted=" + otherMuted +
                '}';
    }
}
