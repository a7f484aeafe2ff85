/*
 * Pairs the cid with its audio. The audio stays null until setAudio stores the matching part, so
 * null audio marks speech still waiting for its data.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * SpeechSynthesizer.Speak: the speech whose audio comes as the part named by cid ("cid:...").
 */
public class AvsSpeakItem extends AvsItem {
    private String cid;
    private byte[] audio;

    public AvsSpeakItem(String token, String cid) {
        super(token);
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public byte[] getAudio() {
        return audio;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }
}
