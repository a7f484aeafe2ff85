package com.zentalia.linkplaysbc;

import java.util.Arrays;

/**
 * SBC decoder (A2DP specification, appendix B) for the headset's mono voice frames. mSBC frames
 * (syncword 0xAD) carry 16 kHz, 15 blocks, 8 subbands, loudness allocation and bitpool 26 in 57
 * bytes; plain SBC frames (syncword 0x9C) carry their parameters in the header.
 */
public class SbcDecoder {

    private static final int SBC_SYNCWORD = 0x9C;
    private static final int MSBC_SYNCWORD = 0xAD;
    private static final int MODE_MONO = 0;
    private static final int ALLOCATION_SNR = 1;

    private static final int[][] OFFSET4 = {
            {-1, 0, 0, 0}, {-2, 0, 0, 1}, {-2, 0, 0, 1}, {-2, 0, 0, 1}
    };
    private static final int[][] OFFSET8 = {
            {-2, 0, 0, 0, 0, 0, 0, 1}, {-3, 0, 0, 0, 0, 0, 1, 2},
            {-4, 0, 0, 0, 0, 0, 1, 2}, {-4, 0, 0, 0, 0, 0, 1, 2}
    };

    // Prototype filter coefficients C[i] of the specification.
    private static final double[] PROTO4 = {
            0.00000000E+00, 5.36548976E-04, 1.49188357E-03, 2.73370904E-03,
            3.83720193E-03, 3.89205149E-03, 1.86581691E-03, -3.06012286E-03,
            1.09137620E-02, 2.04385087E-02, 2.88757392E-02, 3.21939290E-02,
            2.58767811E-02, 6.13245186E-03, -2.88217274E-02, -7.76463494E-02,
            1.35593274E-01, 1.94987841E-01, 2.46636662E-01, 2.81828203E-01,
            2.94315332E-01, 2.81828203E-01, 2.46636662E-01, 1.94987841E-01,
            -1.35593274E-01, -7.76463494E-02, -2.88217274E-02, 6.13245186E-03,
            2.58767811E-02, 3.21939290E-02, 2.88757392E-02, 2.04385087E-02,
            -1.09137620E-02, -3.06012286E-03, 1.86581691E-03, 3.89205149E-03,
            3.83720193E-03, 2.73370904E-03, 1.49188357E-03, 5.36548976E-04
    };
    private static final double[] PROTO8 = {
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

    private static final double[][] MATRIX4 = matrix(4);
    private static final double[][] MATRIX8 = matrix(8);

    // Synthesis state: V holds the last 10 matrixed blocks (2 * subbands values each).
    private final double[] v = new double[160];
    private int lastSubbands;

    private int frequency, blocks, channelMode, allocation, subbands, bitpool;
    private final int[] scaleFactor = new int[8];
    private final int[] bits = new int[8];
    private final double[] sbSample = new double[8];
    private int bitPosition;

    public SbcDecoder() {
    }

    public void init() {
        Arrays.fill(v, 0);
        lastSubbands = 0;
    }

    /**
     * Decodes one frame into out as 16-bit mono samples.
     *
     * @return the PCM bytes written (blocks * subbands * 2, 240 for mSBC), or -1 if the frame is
     * not a mono SBC frame, is too short, fails its CRC or does not fit into out.
     */
    public int decode(byte[] frame, short[] out) {
        if (frame == null || frame.length < 4 || !parseHeader(frame)) {
            return -1;
        }
        int frameLength = 4 + (4 * subbands) / 8 + (blocks * bitpool + 7) / 8;
        if (frame.length < frameLength || out.length < blocks * subbands) {
            return -1;
        }
        bitPosition = 32;
        for (int sb = 0; sb < subbands; sb++) {
            scaleFactor[sb] = readBits(frame, 4);
        }
        if (crc(frame) != (frame[3] & 0xFF)) {
            return -1;
        }
        allocateBits();
        if (subbands != lastSubbands) {
            Arrays.fill(v, 0);
            lastSubbands = subbands;
        }
        int n = 0;
        for (int blk = 0; blk < blocks; blk++) {
            for (int sb = 0; sb < subbands; sb++) {
                if (bits[sb] == 0) {
                    sbSample[sb] = 0;
                } else {
                    int sample = readBits(frame, bits[sb]);
                    double levels = (1 << bits[sb]) - 1;
                    double scale = 1 << (scaleFactor[sb] + 1);
                    sbSample[sb] = scale * ((sample * 2.0 + 1.0) / levels - 1.0);
                }
            }
            n = synthesize(out, n);
        }
        return n * 2;
    }

    private boolean parseHeader(byte[] frame) {
        int sync = frame[0] & 0xFF;
        if (sync == MSBC_SYNCWORD) {
            frequency = 0;
            blocks = 15;
            channelMode = MODE_MONO;
            allocation = 0;
            subbands = 8;
            bitpool = 26;
        } else if (sync == SBC_SYNCWORD) {
            int b = frame[1] & 0xFF;
            frequency = (b >> 6) & 0x03;
            blocks = (((b >> 4) & 0x03) + 1) * 4;
            channelMode = (b >> 2) & 0x03;
            allocation = (b >> 1) & 0x01;
            subbands = (b & 0x01) == 1 ? 8 : 4;
            bitpool = frame[2] & 0xFF;
            if (bitpool < 2 || bitpool > 16 * subbands) {
                return false;
            }
        } else {
            return false;
        }
        return channelMode == MODE_MONO;
    }

    private int readBits(byte[] data, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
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
        int bitCount = 16 + 4 * subbands;
        for (int i = 0; i < bitCount; i++) {
            int pos = 8 + i + (i >= 16 ? 8 : 0);
            int bit = (frame[pos >> 3] >> (7 - (pos & 7))) & 1;
            int feedback = ((crc >> 7) & 1) ^ bit;
            crc = (crc << 1) & 0xFF;
            if (feedback == 1) {
                crc ^= 0x1D;
            }
        }
        return crc;
    }

    private void allocateBits() {
        int[] bitneed = new int[subbands];
        int maxBitneed = 0;
        for (int sb = 0; sb < subbands; sb++) {
            if (allocation == ALLOCATION_SNR) {
                bitneed[sb] = scaleFactor[sb];
            } else if (scaleFactor[sb] == 0) {
                bitneed[sb] = -5;
            } else {
                int offset = subbands == 4 ? OFFSET4[frequency][sb] : OFFSET8[frequency][sb];
                int loudness = scaleFactor[sb] - offset;
                bitneed[sb] = loudness > 0 ? loudness / 2 : loudness;
            }
            maxBitneed = Math.max(maxBitneed, bitneed[sb]);
        }

        int bitcount = 0;
        int slicecount = 0;
        int bitslice = maxBitneed + 1;
        do {
            bitslice--;
            bitcount += slicecount;
            slicecount = 0;
            for (int sb = 0; sb < subbands; sb++) {
                if (bitneed[sb] > bitslice + 1 && bitneed[sb] < bitslice + 16) {
                    slicecount++;
                } else if (bitneed[sb] == bitslice + 1) {
                    slicecount += 2;
                }
            }
        } while (bitcount + slicecount < bitpool);
        if (bitcount + slicecount == bitpool) {
            bitcount += slicecount;
            bitslice--;
        }

        for (int sb = 0; sb < subbands; sb++) {
            bits[sb] = bitneed[sb] < bitslice + 2 ? 0 : Math.min(bitneed[sb] - bitslice, 16);
        }
        for (int sb = 0; bitcount < bitpool && sb < subbands; sb++) {
            if (bits[sb] >= 2 && bits[sb] < 16) {
                bits[sb]++;
                bitcount++;
            } else if (bitneed[sb] == bitslice + 1 && bitpool > bitcount + 1) {
                bits[sb] = 2;
                bitcount += 2;
            }
        }
        for (int sb = 0; bitcount < bitpool && sb < subbands; sb++) {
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
        int m = subbands;
        double[][] matrix = m == 4 ? MATRIX4 : MATRIX8;
        double[] proto = m == 4 ? PROTO4 : PROTO8;
        int length = 20 * m;
        System.arraycopy(v, 0, v, 2 * m, length - 2 * m);
        for (int k = 0; k < 2 * m; k++) {
            double sum = 0;
            for (int i = 0; i < m; i++) {
                sum += matrix[k][i] * sbSample[i];
            }
            v[k] = sum;
        }
        for (int j = 0; j < m; j++) {
            double x = 0;
            for (int i = 0; i < 10; i++) {
                // U takes the first and last quarter of each 4M-long slice of V.
                int u = (i >> 1) * 4 * m + (i & 1) * 3 * m + j;
                x += v[u] * proto[j + m * i] * -m;
            }
            out[n++] = clip(x);
        }
        return n;
    }

    private static short clip(double x) {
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
                n[k][i] = Math.cos((i + 0.5) * (k + m / 2) * Math.PI / m);
            }
        }
        return n;
    }
}
