/*
 * Callback from the voice assistant to the app. It delivers display messages as LPAVSMessage,
 * speech state changes as an int, switches between record and playback mode, and the input level.
 * Implementations cast each message to its concrete template type to read it, and they switch
 * threads themselves for every call except the level.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;

/**
 * Messages and states of the voice assistant, reported to the app. Calls may arrive on any thread.
 */
public interface AVSListener {
    /**
     * A template or player-info message from a directive.
     */
    void zentaLiaAVSMessageCome(LPAVSMessage message);

    /**
     * @param state LPAVSManager.LpSpeechState
     */
    void zentaLiaAVSSpeechStateChange(int state);

    void lpAvsRecorderModeRecord();

    void lpAvsRecorderModePlayback();

    /**
     * Input level from 0 to 1, on the main looper.
     */
    void recordMeterLevel(float level);
}
