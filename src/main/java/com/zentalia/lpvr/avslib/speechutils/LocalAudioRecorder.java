/*
 * Wraps an AudioRecord on the MIC source at 16 kHz, mono, 16-bit. start replaces any earlier
 * recorder and begins recording, read polls without blocking for up to bufferSize bytes and feeds
 * them to the volume wave, and stop releases the recorder. All three are synchronized, so a read
 * cannot touch a recorder that stop is releasing.
 */
package com.zentalia.lpvr.avslib.speechutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.utils.VolumeWaveUtil;

import java.util.Arrays;

/**
 * Records the phone's microphone, or the headset's over SCO once that link is up, as 16 kHz
 * 16-bit mono PCM.
 */
public class LocalAudioRecorder {

    private static final int SAMPLE_RATE = 16000;

    private final Context context;
    private final int bufferSize;
    private AudioRecord audioRecord;

    public LocalAudioRecorder(Context context) {
        this.context = context;
        // 640 bytes is 16000 samples/s × 2 bytes × 0.02 s. A negative error code from
        // getMinBufferSize is also replaced by 640 through the Math.max.
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 20 ms at least.
        bufferSize = Math.max(minSize, 640);
    }

    public synchronized void start() {
        // Releases any recorder from an earlier start, so calling start twice leaves a single
        // recorder.
        stop();
        VolumeWaveUtil.resetAllData();
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4);
        // Without the RECORD_AUDIO permission the recorder does not initialise.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.i("AVS_TAG", "LocalAudioRecorder : AudioRecord not initialized");
            audioRecord.release();
            audioRecord = null;
            // read then returns null until a later start succeeds.
            return;
        }
        audioRecord.startRecording();
    }

    /**
     * Safe before start() and after stop().
     */
    public synchronized void stop() {
        if (audioRecord != null) {
            // release() also stops it.
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * @return the PCM recorded since the last read, or null while none is ready
     */
    public synchronized byte[] read() {
        if (audioRecord == null) {
            return null;
        }
        byte[] data = new byte[bufferSize];
        // READ_NON_BLOCKING returns what is ready, which may be 0; a negative value is an error
        // code. Both give null.
        int count = audioRecord.read(data, 0, data.length, AudioRecord.READ_NON_BLOCKING);
        if (count <= 0) {
            return null;
        }
        VolumeWaveUtil.updateRecordVolume(data, count, LPAVSManager.getInstance(context).getAVSListeners());
        // A short read is trimmed, so 300 of 640 bytes gives a 300-byte array; a full read returns
        // the buffer itself.
        return count == data.length ? data : Arrays.copyOf(data, count);
    }
}
