/*
 * Shadows SystemClock.sleep with a real Thread.sleep, keeping the rest of ShadowPausedSystemClock.
 */
package com.dramevex;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's part: on a phone SystemClock.sleep sleeps. Robolectric's returns at once and moves the clock on, so the
 * manager's idle loop would race the clock, and every media completion and delayed message with it. Named in
 * robolectric.properties for every test.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early, and the flag is set again so the caller can still
            // see it.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
