/*
 * Turns fixed-size mSBC frames into 16-bit PCM, one frame per decode call. decode checks the
 * length and syncword, reads the eight 4-bit scale factors, verifies them against the CRC byte,
 * derives per-subband bit counts with allocateBits, dequantizes 15 blocks of subband samples and
 * passes each block through synthesize. The synthesis history in v carries over between frames, so
 * one instance serves one continuous stream, and init() clears it before a new one. The other
 * arrays and bitPosition are also per instance, so concurrent decode calls on one instance
 * interfere with each other.
 */
package com.zentalia.linkplaysbc;

import java.util.Arrays;

/**
 * mSBC decoder (SBC of the A2DP specification, appendix B, as HFP's wide band speech uses it) for
 * the headset's voice frames: syncword 0xAD, 16 kHz mono, 15 blocks, 8 subbands, loudness
 * allocation and bitpool 26 in 57 bytes.
 */
public class SbcDecoder {

    private static final int MSBC_SYNCWORD = 0xAD;
    private static final int SUBBANDS = 8;
    private static final int BLOCKS = 15;
    private static final int BITPOOL = 26;
    /**
     * Header 4 bytes, scale factors 4 * 8 / 8 = 4 bytes, samples (15 * 26 + 7) / 8 = 49 bytes: 57
     * in all, the length decode requires.
     */
    private static final int FRAME_LENGTH = 4 + (4 * SUBBANDS) / 8 + (BLOCKS * BITPOOL + 7) / 8;

    // Loudness offsets of the 8 subbands at 16 kHz.
    private static final int[] OFFSET = {-2, 0, 0, 0, 0, 0, 0, 1};

    // Prototype filter coefficients C[i] of the specification.
    private static final double[] PROTO = {
            0.00000000E+00, 1.56575398E-04, 3.43256425E-04, 5.54620202E-04,
            8.23919506E-04, 1.13992507E-03, 1.47640169E-03, 1.78371725E-03,
            2.01182542E-03, 2.10371989E-03, 1.99454554E-03, 1.61656283E-03,
            9.02154502E-04, -1.78805361E-04, -1.64973098E-03, -3.49717454E-03,
            5.65949473E-03, 8.02941163E-03, 1.04584443E-02, 1.27472335E-02,
            1.46525263E-02, 1.59045603E-02, 1.62208471E-02, 1.53184106E-02,
            1.29371806E-02, 8.85757540E-03, 2.92408442E-03, -4.91578024E-03,
            -1.46404076E-02, -2.61098752E-02, -3.90751381E-02, -5.31873032E-02,
            6.79989431E-02, 8.29847578E-02, 9.75753918E-02, 1.11196689E-01,
            1.23264548E-01, 1.33264415E-01, 1.40753505E-01, 1.45389847E-01,
            1.46955068E-01, 1.45389847E-01, 1.40753505E-01, 1.33264415E-01,
            1.23264548E-01, 1.11196689E-01, 9.75753918E-02, 8.29847578E-02,
            -6.79989431E-02, -5.31873032E-02, -3.90751381E-02, -2.61098752E-02,
            -1.46404076E-02, -4.91578024E-03, 2.92408442E-03, 8.85757540E-03,
            1.29371806E-02, 1.53184106E-02, 1.62208471E-02, 1.59045603E-02,
            1.46525263E-02, 1.27472335E-02, 1.04584443E-02, 8.02941163E-03,
            -5.65949473E-03, -3.49717454E-03, -1.64973098E-03, -1.78805361E-04,
            9.02154502E-04, 1.61656283E-03, 1.99454554E-03, 2.10371989E-03,
            2.01182542E-03, 1.78371725E-03, 1.47640169E-03, 1.13992507E-03,
            8.23919506E-04, 5.54620202E-04, 3.43256425E-04, 1.56575398E-04
    };

    /**
     * Built once by matrix(8): 16 rows, one per new V value of a block, by 8 columns, one per
     * subband sample.
     */
    private static final double[][] MATRIX = matrix(SUBBANDS);

    // Synthesis state: V holds the last 10 matrixed blocks (2 * subbands values each).
    private final double[] v = new double[160];

    private final int[] scaleFactor = new int[SUBBANDS];
    private final int[] bits = new int[SUBBANDS];
    private final double[] sbSample = new double[SUBBANDS];
    /**
     * Index of the next bit to read, counted from the first bit of the frame; decode resets it for
     * every frame.
     */
    private int bitPosition;

    public void init() {
        // Zeroes only the synthesis history; call it before the first frame of a new stream so the
        // previous stream's tail does not bleed into it.
        Arrays.fill(v, 0);
    }

    /**
     * Decodes one frame into out as 16-bit mono samples.
     *
     * @return the PCM bytes written (240), or -1 if the frame is no mSBC frame, is too short or
     * fails its CRC.
     */
    public int decode(byte[] frame, short[] out) {
        // Bytes past the 57th are ignored; the syncword is the only header byte tested directly,
        // so bytes 1 and 2 count only through the CRC.
        if (frame.length < FRAME_LENGTH || (frame[0] & 0xFF) != MSBC_SYNCWORD) {
            return -1;
        }
        // Bit 32 skips the syncword, the two header bytes and the CRC byte, landing on the first
        // scale factor.
        bitPosition = 32;
        for (int sb = 0; sb < SUBBANDS; sb++) {
            scaleFactor[sb] = readBits(frame, 4);
        }
        // The scale factors have to be read before this check because the CRC covers them, and
        // allocateBits needs them afterwards.
        if (crc(frame) != (frame[3] & 0xFF)) {
            return -1;
        }
        allocateBits();
        int n = 0;
        for (int blk = 0; blk < BLOCKS; blk++) {
            for (int sb = 0; sb < SUBBANDS; sb++) {
                if (bits[sb] == 0) {
                    sbSample[sb] = 0;
                } else {
                    int sample = readBits(frame, bits[sb]);
                    // Example: 2 bits give 3 levels; with scale factor 1 (scale 4), sample 0
                    // becomes 4 * (1/3 - 1) = -2.67 and sample 3 becomes 4 * (7/3 - 1) = 5.33.
                    double levels = (1 << bits[sb]) - 1;
                    double scale = 1 << (scaleFactor[sb] + 1);
                    sbSample[sb] = scale * ((sample * 2.0 + 1.0) / levels - 1.0);
                }
            }
            // Each block yields 8 samples, so 15 blocks fill out[0..119]; out must hold at least
            // 120 shorts.
            n = synthesize(out, n);
        }
        // Counts bytes, not samples: 120 samples * 2 = 240.
        return n * 2;
    }

    private int readBits(byte[] data, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Bits are read most significant first within each byte: bitPosition >> 3 picks the
            // byte and 7 - (bitPosition & 7) the shift.
            int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
            value = (value << 1) | bit;
            bitPosition++;
        }
        return value;
    }

    /**
     * CRC-8 (x^8 + x^4 + x^3 + x^2 + 1, initial 0x0F) over header bytes 1 and 2 and the scale
     * factor bits.
     */
    private int crc(byte[] frame) {
        int crc = 0x0F;
        int bitCount = 16 + 4 * SUBBANDS;
        for (int i = 0; i < bitCount; i++) {
            // Maps bit i to frame bit positions 8..23 for i 0..15 (bytes 1 and 2) and 32..63 for i
            // 16..47 (the scale factors), skipping byte 3, which holds the CRC itself.
            int pos = 8 + i + (i >= 16 ? 8 : 0);
            int bit = (frame[pos >> 3] >> (7 - (pos & 7))) & 1;
            int feedback = ((crc >> 7) & 1) ^ bit;
            crc = (crc << 1) & 0xFF;
            if (feedback == 1) {
                // 0x1D holds the polynomial's terms below x^8; the x^8 term is the bit shifted out
                // and masked off just above.
                crc ^= 0x1D;
            }
        }
        return crc;
    }

    private void allocateBits() {
        int[] bitneed = new int[SUBBANDS];
        int maxBitneed = 0;
        for (int sb = 0; sb < SUBBANDS; sb++) {
            if (scaleFactor[sb] == 0) {
                bitneed[sb] = -5;
            } else {
                int loudness = scaleFactor[sb] - OFFSET[sb];
                // Example: scale factor 5 in subband 0 gives loudness 5 - (-2) = 7 and a need of 7
                // / 2 = 3; scale factor 1 in subband 7 gives loudness 0 and a need of 0. A
                // loudness of zero or below is kept as it is, not halved.
                bitneed[sb] = loudness > 0 ? loudness / 2 : loudness;
            }
            maxBitneed = Math.max(maxBitneed, bitneed[sb]);
        }

        int bitcount = 0;
        int slicecount = 0;
        int bitslice = maxBitneed + 1;
        // Lowers the slice one step at a time and adds what that slice costs: a subband needing
        // more than slice + 1 costs one bit, and one needing exactly slice + 1 costs two, because
        // a subband goes straight from 0 to 2 bits. The loop stops at the first slice whose total
        // would reach or pass the bitpool of 26.
        do {
            bitslice--;
            bitcount += slicecount;
            slicecount = 0;
            for (int sb = 0; sb < SUBBANDS; sb++) {
                if (bitneed[sb] > bitslice + 1 && bitneed[sb] < bitslice + 16) {
                    slicecount++;
                } else if (bitneed[sb] == bitslice + 1) {
                    slicecount += 2;
                }
            }
        } while (bitcount + slicecount < BITPOOL);
        // An exact fit takes the last slice too; otherwise that slice is left out and its bits are
        // handed out by the loops below.
        if (bitcount + slicecount == BITPOOL) {
            bitcount += slicecount;
            bitslice--;
        }

        for (int sb = 0; sb < SUBBANDS; sb++) {
            // Subbands whose need is below slice + 2 get no bits; the rest get their need minus
            // the slice, capped at 16.
            bits[sb] = bitneed[sb] < bitslice + 2 ? 0 : Math.min(bitneed[sb] - bitslice, 16);
        }
        // Leftover bits go, in subband order from 0, one at a time to subbands already holding 2
        // to 15 bits, or as a pair to a subband whose need is exactly slice + 1.
        for (int sb = 0; bitcount < BITPOOL && sb < SUBBANDS; sb++) {
            if (bits[sb] >= 2 && bits[sb] < 16) {
                bits[sb]++;
                bitcount++;
            } else if (bitneed[sb] == bitslice + 1 && BITPOOL > bitcount + 1) {
                bits[sb] = 2;
                bitcount += 2;
            }
        }
        // Any bits still left go one per subband, again from subband 0, to any subband under 16
        // bits.
        for (int sb = 0; bitcount < BITPOOL && sb < SUBBANDS; sb++) {
            if (bits[sb] < 16) {
                bits[sb]++;
                bitcount++;
            }
        }
    }

    /**
     * One block of the synthesis filterbank: shift V, matrix the new subband samples into it,
     * window the 10 polyphase taps and add them up into subbands output samples.
     */
    private int synthesize(short[] out, int n) {
        int m = SUBBANDS;
        int length = 20 * m;
        // Moves v[0..143] up to v[16..159], dropping the oldest 16 values, so v[0..15] is free for
        // the newest block.
        System.arraycopy(v, 0, v, 2 * m, length - 2 * m);
        for (int k = 0; k < 2 * m; k++) {
            double sum = 0;
            for (int i = 0; i < m; i++) {
                sum += MATRIX[k][i] * sbSample[i];
            }
            v[k] = sum;
        }
        for (int j = 0; j < m; j++) {
            double x = 0;
            for (int i = 0; i < 10; i++) {
                // U takes the first and last quarter of each 4M-long slice of V.
                int u = (i >> 1) * 4 * m + (i & 1) * 3 * m + j;
                // Example for j = 0: the taps are v[0], v[24], v[32], v[56], v[64], v[88], v[96],
                // v[120], v[128] and v[152], weighted by PROTO[0], PROTO[8], and so on up to
                // PROTO[72], then multiplied by -8.
                x += v[u] * PROTO[j + m * i] * -m;
            }
            out[n++] = clip(x);
        }
        return n;
    }

    private static short clip(double x) {
        // Rounds to the nearest integer, then saturates: 40000.4 becomes 32767 and -40000.6
        // becomes -32768.
        long s = Math.round(x);
        if (s > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (s < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) s;
    }

    private static double[][] matrix(int m) {
        double[][] n = new double[2 * m][m];
        for (int k = 0; k < 2 * m; k++) {
            for (int i = 0; i < m; i++) {
                // m / 2 is integer division, 4 for 8 subbands, so entry [k][i] is cos((i + 0.5)(k
                // + 4)π / 8).
                n[k][i] = Math.cos((i + 0.5) * (k + m / 2) * Math.PI / m);
            }
        }
        return n;
    }
}
