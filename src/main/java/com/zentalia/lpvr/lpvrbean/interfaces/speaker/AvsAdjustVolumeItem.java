/*
 * Holds a relative change rather than a level: 40 plus an adjustment of -15 gives 25, and nothing
 * here clamps the result.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Speaker.AdjustVolume, adjustment -100 to 100.
 */
public class AvsAdjustVolumeItem extends AvsItem {
    private long adjustment;

    public AvsAdjustVolumeItem(String token, long adjustment) {
        super(token);
        this.adjustment = adjustment;
    }

    public long getAdjustment() {
        return adjustment;
    }
}
