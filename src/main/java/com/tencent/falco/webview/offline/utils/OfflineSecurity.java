package com.tencent.falco.webview.offline.utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Checks that an unpacked offline package is whole before it is served: its config.json is there
 * and readable, and the files asked for lie inside the package.
 */
public class OfflineSecurity {
    private static final String CONFIG_FILE = "config.json";

    /**
     * The whole package: its config is present and valid.
     */
    public static boolean verify(String root, String bid) {
        return verifySign(root, bid);
    }

    /**
     * Only the package's main file (subUrl, relative to root) and its config.
     */
    public static boolean verifyIndex(String subUrl, String root, String bid) {
        return verifySign(root, bid) && verifyFile(subUrl, root, bid);
    }

    public static boolean verifySign(String dir, String bid) {
        File config = new File(dir, CONFIG_FILE);
        if (!config.isFile()) {
            return false;
        }
        try (FileInputStream in = new FileInputStream(config)) {
            byte[] data = new byte[(int) config.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            new JSONObject(new String(data, 0, off, "UTF-8"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean verifyFile(String path, String dir, String bid) {
        try {
            File root = new File(dir).getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            return file.getPath().startsWith(root.getPath() + File.separator) && file.isFile();
        } catch (IOException e) {
            return false;
        }
    }
}
