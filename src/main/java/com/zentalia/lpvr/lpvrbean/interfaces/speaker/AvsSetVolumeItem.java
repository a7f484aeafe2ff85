/*
 * Holds an absolute level beside the token. The value is stored without checks, so keeping it
 * within 0 to 100 is left to the caller.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Speaker.SetVolume, volume 0 to 100.
 */
public class AvsSetVolumeItem extends AvsItem {
    private long volume;

    public AvsSetVolumeItem(String token, long volume) {
        super(token);
        this.volume = volume;
    }

    public long getVolume() {
        return volume;
    }
}
