/*
 * Carries the clearBehavior string beside the token without checking it, so any other value passes
 * through and the player decides what to do with it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * AudioPlayer.ClearQueue with its clearBehavior (CLEAR_ENQUEUED or CLEAR_ALL).
 */
public class AvsClearQueueItem extends AvsItem {
    private String clearBehavior;

    public AvsClearQueueItem(String token, String clearBehavior) {
        super(token);
        this.clearBehavior = clearBehavior;
    }

    public String getClearBehavior() {
        return clearBehavior;
    }
}
