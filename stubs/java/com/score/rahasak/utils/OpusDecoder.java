/*
 * Stand-in for com.score.rahasak.utils.OpusDecoder, the JNI wrapper around libopus (not served).
 * It hands the frames to Concentus, a pure-Java Opus decoder, in the wrapper's call form.
 */
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {

    private io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private int channels;
    private int frameSize;

    /**
     * @param frameSize the most samples per channel one decode may return
     */
    public void init(int sampleRate, int channels, int frameSize) {
        this.channels = channels;
        this.frameSize = frameSize;
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the samples decoded per channel, or a negative Opus error code
     */
    public int decode(byte[] encoded, short[] out) {
        try {
            return decoder.decode(encoded, 0, encoded.length, out, 0, Math.min(frameSize, out.length / channels), false);
        } catch (OpusException e) {
            return -1;
        }
    }
}
