/*
 * Holds one snapshot of the SIP user agent state as public mutable fields, with the call type and
 * the previous and current state kept as plain ints. toString prints every field and quotes the
 * two strings.
 */
package com.zentalia.comms;

/**
 * Detailed information for Sip User Agent State
 */
public class SipUserAgentStateInfo {
    public int callType;
    public int previousSipUserAgentState;
    public int currentSipUserAgentState;
    public String displayName;
    public String inboundRingtoneUrl;

    @Override
    public String toString() {
        return "SipUserAgentStateInfo{" +
                "callType=" + callType +
                ", previousSipUserAgentState=" + previousSipUserAgentState +
                ", currentSipUserAgentState=" + currentSipUserAgentState +
                ", displayName='" + displayName + '\'' +
                ", inboundRingtoneUrl='" + inboundRingtoneUrl + '\'' +
                '}';
    }
}
