package com.zentalia.linkplaysbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;
import java.util.Arrays;

/** tone.msbc: 4 frames from sbcenc --msbc; tone.pcm: sbcdec --msbc's output (big-endian 16-bit). */
public class SbcDecoderTest {

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = SbcDecoderTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void decodesMsbcLikeSbcdec() throws Exception {
        byte[] msbc = resource("tone.msbc"), pcm = resource("tone.pcm");
        SbcDecoder decoder = new SbcDecoder();
        decoder.init();
        int maxDiff = 0;
        for (int f = 0; f < 4; f++) {
            short[] out = new short[240];
            assertEquals(240, decoder.decode(Arrays.copyOfRange(msbc, f * 57, f * 57 + 57), out));
            for (int i = 0; i < 120; i++) {
                int j = (f * 120 + i) * 2;
                int ref = (short) ((pcm[j] << 8) | (pcm[j + 1] & 0xFF));
                maxDiff = Math.max(maxDiff, Math.abs(ref - out[i]));
            }
        }
        assertTrue("max difference " + maxDiff, maxDiff <= 4);
        // a damaged frame fails its CRC
        byte[] bad = Arrays.copyOf(msbc, 57);
        bad[5] ^= 0x10;
        assertEquals(-1, decoder.decode(bad, new short[240]));
    }
}
