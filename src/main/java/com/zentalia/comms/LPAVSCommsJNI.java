package com.zentalia.comms;

/**
 * A JNI interface to comms APIs.
 */
public class LPAVSCommsJNI {
    /**
     * Private so that the only instance is the one InstanceHolder creates.
     */
    private LPAVSCommsJNI() {
    }

    static {
        // Runs when the class is first initialised. If the library cannot be loaded, the class
        // fails to initialise and none of the native methods below can be called.
        System.loadLibrary("zentalia_comms");
    }

    /**
     * The holder is initialised on the first getInstance call. The instance is therefore created
     * lazily, and the JVM's class initialisation makes that creation thread-safe without locking.
     */
    private static class InstanceHolder {
        private static LPAVSCommsJNI instance = new LPAVSCommsJNI();
    }

    /**
     * Singleton instance.
     *
     * @return The singleton instance.
     */
    public static LPAVSCommsJNI getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Initialize the Sip User Agent.
     *
     * @param url the url
     * @param domain the domain
     * @param userId the user id
     */
    public native void initSipUserAgent(String url, String domain, String userId);

    /**
     * Start the Sip User Agent Service based on deviceUDID.
     *
     * @param deviceUDID the device UDID
     */
    public native int startSipUserAgent(String deviceUDID);

    /**
     * Stop the Sip User Agent.
     */
    public native void stop();

    /**
     * Notify the Sip User Agent that AVS connectivity status has changed.
     *
     * @param connected true means connected, false means disconnected.
     */
    public native int handleAvsConnectivityEvent(boolean connected);

    /**
     * Notify the Sip User Agent that Internet Network connectivity status has changed.
     *
     * @param connected true means connected, false means disconnected
     * @param connectionName the connection name
     */
    public native int handleNetworkConnectivityEvent(boolean connected, String connectionName);

    /**
     * Get the current state context of the Sip User Agent.
     *
     * @return the state context of the Sip User Agent.
     */
    public native SipUserAgentStateContext getSipUserAgentStateContext();

    /**
     * Notify native code that new comms call is coming with call type and display name.
     *
     * @param callType the comms call type
     * @param displayName the display name
     */
    public native int notifyNativeCallRinging(int callType, String displayName);

    /**
     * Notify native code that comms call has been activated.
     */
    public native int notifyNativeCallActivated();

    /**
     * Notify native code that comms call has been terminated.
     */
    public native int notifyNativeCallTerminated();

    /**
     * Make Sip User Agent accept the call.
     */
    public native int acceptCall();

    /**
     * Make Sip User Agent stop the call.
     */
    public native int stopCall();

    /**
     * Make Sip User Agent mute self side.
     */
    public native int muteSelf();

    /**
     * Make Sip User Agent unmute self side.
     */
    public native int unmuteSelf();

    /**
     * Make Sip User Agent mute remote side.
     */
    public native int muteOther();

    /**
     * Make Sip User Agent unmute remote side.
     */
    public native int unmuteOther();

    /**
     * Handle AVS directive.
     *
     * @param directiveName the directive name
     * @param directivePayload the directive payload
     */
    public native int handleDirective(String directiveName, String directivePayload);
}
