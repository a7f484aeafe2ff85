/*
 * Stand-in for com.actions.ibluz.manager.BluzManagerData of the Actions chip's Bluetooth SDK (a
 * vendor library that is not served): the listener types BluzManager takes.
 */
package com.actions.ibluz.manager;

public class BluzManagerData {

    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnCustomDataListener {
        void onReady(byte[] data);
    }

    public interface OnGlobalUIChangedListener {
    }
}
