/*
 * A single no-argument callback, so it carries no score or word detail.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Called when the wake word engine hears the wake word.
 */
public interface TrulyHandsfreeLintener {
    void onRecognize();
}
