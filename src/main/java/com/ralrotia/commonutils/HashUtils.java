/*
 * Turns text (as UTF-8) or a file's bytes into an MD5 digest and formats it as lower-case hex,
 * through the shared md5 and hex helpers.
 */
package com.ralrotia.commonutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex digits.
 */
public class HashUtils {

    public static String hashOf(String text) {
        if (text == null) {
            // A null input gives null.
            return null;
        }
        MessageDigest md = md5();
        return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * MD5 of the file's bytes, or null when it cannot be read.
     */
    public static String getFileMd5(File file) {
        MessageDigest md = md5();
        // The file is read in 8 KB pieces, so its size does not set memory use.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return hex(md.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this is not expected. It is
            // rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte is formatted as two unsigned digits: -1 gives ff and 10 gives 0a, so 16
            // bytes make 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
