/*
 * Turns a byte array into upper-case hex text, two characters per byte with the high nibble first,
 * so {0x0A, (byte) 0xFF} becomes "0AFF".
 */
package com.tencent.falco.login.impl.wtlogin;

public class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex of the bytes; "" for null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because bytes are signed: (byte) 0xF0 is -16, and -16 >> 4 is -1,
            // which & 0xF turns into index 15, 'F'.
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
