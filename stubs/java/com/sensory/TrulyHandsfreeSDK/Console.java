/*
 * Stand-in for com.sensory.TrulyHandsfreeSDK.Console, the glue around Sensory's TrulyHandsfree
 * wake-word engine (proprietary, not served). It records the microphone through AudioRecord
 * (16 kHz, 16-bit mono) into a buffer that consumeRecording hands out. The wake word is played by
 * the input's energy: while recognition is on and the assistant is idle, a rise of the energy
 * above a threshold calls onRecognize.
 */
package com.sensory.TrulyHandsfreeSDK;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrlistener.TrulyHandsfreeLintener;

import java.io.ByteArrayOutputStream;

public class Console {

    private static final String TAG = "AVS_TAG";
    private static final int SAMPLE_RATE = 16000;
    // 20 ms of audio per read.
    private static final int CHUNK_BYTES = 640;
    // Root mean square of the 16-bit samples in one chunk that counts as the wake word.
    private static final double ENERGY_THRESHOLD = 3000;
    // One second is kept while nobody consumes the recording.
    private static final int MAX_BUFFER_BYTES = SAMPLE_RATE * 2;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private LPAVSManager manager;
    private TrulyHandsfreeLintener listener;
    private volatile boolean recognize = true;
    private Thread recordThread;

    public void init(Context context, LPAVSManager manager, TrulyHandsfreeLintener listener) {
        this.manager = manager;
        this.listener = listener;
        if (recordThread != null) {
            return;
        }
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "TrulyHandsfree");
        recordThread.setDaemon(true);
        recordThread.start();
    }

    public void setRecognize(boolean recognize) {
        this.recognize = recognize;
    }

    /**
     * @return what was recorded since the last call or clearBuffer; empty, never null
     */
    public synchronized byte[] consumeRecording() {
        byte[] data = buffer.toByteArray();
        buffer.reset();
        return data;
    }

    public synchronized void clearBuffer() {
        buffer.reset();
    }

    private synchronized void append(byte[] data, int count) {
        // count is at most one chunk, so the last MAX_BUFFER_BYTES - count bytes are kept.
        if (buffer.size() + count > MAX_BUFFER_BYTES) {
            byte[] kept = buffer.toByteArray();
            buffer.reset();
            buffer.write(kept, kept.length - (MAX_BUFFER_BYTES - count), MAX_BUFFER_BYTES - count);
        }
        buffer.write(data, 0, count);
    }

    private void record() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_BYTES * 4));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.i(TAG, "Console : AudioRecord not initialized");
            audioRecord.release();
            return;
        }
        audioRecord.startRecording();
        byte[] chunk = new byte[CHUNK_BYTES];
        boolean loud = false;
        while (true) {
            long start = System.nanoTime();
            int count = audioRecord.read(chunk, 0, chunk.length);
            if (count > 0) {
                append(chunk, count);
                boolean nowLoud = rms(chunk, count) > ENERGY_THRESHOLD;
                if (nowLoud && !loud && recognize
                        && manager.getSpeechState() == LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE) {
                    Log.i(TAG, "Console : wake word");
                    listener.onRecognize();
                }
                loud = nowLoud;
            }
            // Keeps to the pace of real time where a read returns early.
            long rest = count * 1000L / (SAMPLE_RATE * 2) - (System.nanoTime() - start) / 1000000L;
            if (count <= 0 || rest > 0) {
                try {
                    Thread.sleep(count <= 0 ? 20 : rest);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        audioRecord.stop();
        audioRecord.release();
    }

    private static double rms(byte[] data, int count) {
        double sum = 0;
        int samples = count / 2;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return samples == 0 ? 0 : Math.sqrt(sum / samples);
    }
}
