/*
 * Holds the listen timeout in milliseconds and the optional Initiator, both fixed at construction.
 * The initiator is the object getRecognizeEvent serialises into the next Recognize, and a null one
 * makes that event carry no initiator key.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;

/**
 * SpeechRecognizer.ExpectSpeech: open the microphone within the timeout; the initiator, if any, goes back
 * with the next Recognize.
 */
public class AvsExpectSpeechItem extends AvsItem {
    private long timeoutInMilliseconds;
    private Initiator initiator;

    public AvsExpectSpeechItem(String token, long timeoutInMilliseconds, Initiator initiator) {
        super(token);
        this.timeoutInMilliseconds = timeoutInMilliseconds;
        this.initiator = initiator;
    }

    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    public Initiator getInitiator() {
        return initiator;
    }
}
