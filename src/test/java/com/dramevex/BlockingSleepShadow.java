package com.dramevex;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The phone's SystemClock.sleep blocks the calling thread; Robolectric's returns at once, which
 * turns the SDK's one-second loops (the hourly inactivity timer) into busy loops. This blocks.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class BlockingSleepShadow extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
