/*
 * Drives the comms JNI singleton through a SIP user agent's states, using a native library loaded
 * from java.library.path. The state lives in native code and is shared by both tests, so each test
 * first brings the agent to a known point.
 */
package com.zentalia.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The comms JNI binding against the native stand-in stubs/native/zentalia_comms.c (java.library.path=target/native). */
public class LPAVSCommsJNITest {
    /**
     * State codes as compared with sipUserAgentState.
     */
    private static final int UNREGISTERED = 0, IDLE = 1, INBOUND_RINGING = 2, ACTIVE = 3;

    private final LPAVSCommsJNI comms = LPAVSCommsJNI.getInstance();

    @Test
    public void callThroughTheSipUserAgent() {
        // Stopping first leaves the agent uninitialised whatever ran before, so starting without
        // init fails and the state stays UNREGISTERED.
        comms.stop();
        assertNotEquals(0, comms.startSipUserAgent("udid-1"));
        assertEquals(UNREGISTERED, comms.getSipUserAgentStateContext().sipUserAgentState);

        comms.initSipUserAgent("sip:127.0.0.1", "example.org", "user-1");
        assertEquals(0, comms.startSipUserAgent("udid-1"));
        assertEquals(IDLE, comms.getSipUserAgentStateContext().sipUserAgentState);
        // An unknown directive name is refused with a nonzero result.
        assertNotEquals(0, comms.handleDirective("Comms.Unknown", "{}"));

        // Call type 2 and the caller's name are kept in the context while ringing.
        assertEquals(0, comms.notifyNativeCallRinging(2, "Alice"));
        SipUserAgentStateContext ringing = comms.getSipUserAgentStateContext();
        assertEquals(INBOUND_RINGING, ringing.sipUserAgentState);
        assertEquals(2, ringing.callType);
        assertEquals("Alice", ringing.displayName);

        assertEquals(0, comms.acceptCall());
        assertEquals(ACTIVE, comms.getSipUserAgentStateContext().sipUserAgentState);
        assertEquals(0, comms.muteSelf());
        assertTrue(comms.getSipUserAgentStateContext().selfMuted);
        assertEquals(0, comms.unmuteSelf());
        assertFalse(comms.getSipUserAgentStateContext().selfMuted);

        // The call leaves ACTIVE once the terminated notice comes; then the state is IDLE and the
        // display name is cleared.
        assertEquals(0, comms.stopCall());
        assertEquals(0, comms.notifyNativeCallTerminated());
        SipUserAgentStateContext ended = comms.getSipUserAgentStateContext();
        assertEquals(IDLE, ended.sipUserAgentState);
        assertNull(ended.displayName);
    }

    @Test
    public void acceptWithoutRingingCallIsRefused() {
        // Init and start again so the agent is idle here in either test order.
        comms.initSipUserAgent("sip:127.0.0.1", "example.org", "user-1");
        assertEquals(0, comms.startSipUserAgent("udid-1"));
        // Accepting with no ringing call fails and changes nothing.
        assertNotEquals(0, comms.acceptCall());
        assertEquals(IDLE, comms.getSipUserAgentStateContext().sipUserAgentState);
    }
}
