/*
 * A pair of no-argument hooks for the link going up and going down.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Start and stop of the headset's SCO audio link.
 */
public interface HfpListener {
    void onHfpStart();

    void onHfpStop();
}
