/*
 * Notified when the app moves to the foreground or to the background.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface AppStateListener {
    void onForeground();

    void onBackground();
}
