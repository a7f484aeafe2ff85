/*
 * Collects headset PCM in a ByteArrayOutputStream guarded by the instance lock. write appends data
 * and updates the volume wave for the AVS listeners, read drains everything at once, and start
 * empties the buffer for a new session.
 */
package com.zentalia.lpvr.avslib.speechutils;

import android.content.Context;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.utils.VolumeWaveUtil;

import java.io.ByteArrayOutputStream;

/**
 * The buffer between the decode thread, which writes the headset's decoded PCM (16 kHz, 16-bit,
 * mono), and the upload, which reads whatever has arrived since its last read.
 */
public class DeviceRecorder {

    private final Context context;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public DeviceRecorder(Context context) {
        this.context = context;
    }

    /**
     * Starts a new session with an empty buffer.
     */
    public synchronized void start() {
        buffer.reset();
        VolumeWaveUtil.resetAllData();
    }

    public void write(byte[] pcm) {
        synchronized (this) {
            // Only the append holds the lock; the volume update runs outside it, so the listeners
            // never delay read.
            buffer.write(pcm, 0, pcm.length);
        }
        VolumeWaveUtil.updateRecordVolume(pcm, pcm.length, LPAVSManager.getInstance(context).getAVSListeners());
    }

    /**
     * @return the data written since the last read; empty, never null, when there is none
     */
    public synchronized byte[] read() {
        byte[] data = buffer.toByteArray();
        // Reset after copying, so each byte is returned once. Two 640-byte writes followed by a
        // read give 1280 bytes, and a read right after that gives an empty array.
        buffer.reset();
        return data;
    }
}
