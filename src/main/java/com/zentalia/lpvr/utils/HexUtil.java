/*
 * Turns bytes into hex text by looking up each four-bit half of a byte in one of two digit tables,
 * lower case or upper case. A null array gives an empty string, not an exception.
 */
package com.zentalia.lpvr.utils;

/**
 * Bytes to hex text, two characters per byte, no separators.
 */
public class HexUtil {
    private static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String encodeHexStr(byte[] data) {
        return encodeHexStr(data, true);
    }

    /**
     * false gives upper case, as in the Bluetooth addresses the scan looks for.
     */
    public static String encodeHexStr(byte[] data, boolean toLowerCase) {
        if (data == null) {
            return "";
        }
        char[] digits = toLowerCase ? DIGITS_LOWER : DIGITS_UPPER;
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The high half comes first. Masking with 0xF0 and shifting right by 4 gives 0 to 15
            // even for negative bytes, so byte 0xAF yields indexes 10 then 15 and is written as
            // "af" or "AF".
            out[i * 2] = digits[(data[i] & 0xF0) >>> 4];
            out[i * 2 + 1] = digits[data[i] & 0x0F];
        }
        return new String(out);
    }
}
