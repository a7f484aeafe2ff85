/*
 * Debug hooks that pass counts: decoded data, bytes recorded when recording stops, and a
 * recognition report.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Debug reports of the voice path.
 */
public interface AVSDebugListener {
    void decodeData(int count);

    void StopRecord(int recordedBytes);

    void recognizeAVS();
}
