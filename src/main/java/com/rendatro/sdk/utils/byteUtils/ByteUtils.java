package com.rendatro.sdk.utils.byteUtils;

/**
 * Byte array helpers for the device frames.
 */
public class ByteUtils {

    /**
     * XOR of every byte of the array.
     */
    public static byte byteXOR(byte[] data) {
        byte xor = 0;
        for (byte b : data) {
            xor ^= b;
        }
        return xor;
    }

    /**
     * The bytes as upper-case hex separated by spaces, e.g. "55 AA 01".
     */
    public static String byteArrayTo16String(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The bytes as hex text, 16 spaced bytes per line, for a text file.
     */
    public static String byteArrayToHexStringTxt(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
            sb.append(i % 16 == 15 ? "\n" : " ");
        }
        return sb.toString();
    }
}
