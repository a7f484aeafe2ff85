/*
 * Plain data holder with public mutable fields describing a SIP user agent's state and its call,
 * plus a toString that prints every field for logging. No field is checked or kept within a range
 * here.
 */
package com.zentalia.comms;

/**
 * Snapshot of the Sip User Agent state and its current call, built by native code.
 */
public class SipUserAgentStateContext {
    // 0 unregistered, 1 idle (registered), 2 inbound ringing, 3 active, 4 stopping
    public int sipUserAgentState;
    public int callType;
    public String displayName;
    public boolean selfMuted;
    public boolean otherMuted;

    @Override
    public String toString() {
        return "SipUserAgentStateContext{" +
                "sipUserAgentState=" + sipUserAgentState +
                ", callType=" + callType +
                ", displayName='" + displayName + '\'' +
                ", selfMuted=" + selfMuted +
                ", otherMuted=" + otherMuted +
                '}';
    }
}
