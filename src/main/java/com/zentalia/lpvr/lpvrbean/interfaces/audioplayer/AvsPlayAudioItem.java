/*
 * Holds one AudioPlayer.Play until its audio is ready; the constructor uses the url prefix to
 * decide whether attached audio must still be filled in.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * AudioPlayer.Play. The stream is either attached audio ("cid:..." url) or a url the player opens itself;
 * a url stream has no part to wait for, so it starts with empty audio.
 */
public class AvsPlayAudioItem extends AvsItem {
    private String url;
    private long offsetInMilliseconds;
    private String playBehavior;
    private byte[] audio;

    public AvsPlayAudioItem(String token, String url, long offsetInMilliseconds, String playBehavior) {
        super(token);
        this.url = url;
        this.offsetInMilliseconds = offsetInMilliseconds;
        this.playBehavior = playBehavior;
        // For the url "cid:abc", audio stays null until setAudio supplies the part. For any other
        // url, or a null one, audio becomes an empty array at once, so only attached-audio items
        // start with null audio.
        if (url == null || !url.startsWith("cid:")) {
            audio = new byte[0];
        }
    }

    /**
     * @return the "cid:..." url of the attached audio, or null for a url stream
     */
    public String getCid() {
        return url != null && url.startsWith("cid:") ? url : null;
    }

    public String getUrl() {
        return url;
    }

    public long getOffsetInMilliseconds() {
        return offsetInMilliseconds;
    }

    public String getPlayBehavior() {
        return playBehavior;
    }

    public byte[] getAudio() {
        return audio;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }
}
