/*
 * Carries only the token; the item itself signals that microphone capture should stop.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * SpeechRecognizer.StopCapture.
 */
public class AvsStopCaptureItem extends AvsItem {
    public AvsStopCaptureItem(String token) {
        super(token);
    }
}
