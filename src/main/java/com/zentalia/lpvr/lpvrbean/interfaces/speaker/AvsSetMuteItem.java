/*
 * Carries only the wanted mute state beside the token: true mutes and false unmutes, and the
 * volume level is not part of it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Speaker.SetMute.
 */
public class AvsSetMuteItem extends AvsItem {
    private boolean mute;

    public AvsSetMuteItem(String token, boolean mute) {
        super(token);
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }
}
