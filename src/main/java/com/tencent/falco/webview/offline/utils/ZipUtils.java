/*
 * Extracts a zip entry by entry into a directory, refuses any entry whose resolved path lies
 * outside it, and reports the outcome as a small int code.
 */
package com.tencent.falco.webview.offline.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks an offline package zip.
 */
public class ZipUtils {
    /**
     * Unpacks zipFile into outDir. Returns 0 on success, above 0 on failure (1 no zip, 2 an entry
     * outside outDir, 3 a read or write error).
     */
    public static int unZipFolder(String zipFile, String outDir) {
        File zip = new File(zipFile);
        if (!zip.exists()) {
            return 1;
        }
        byte[] buf = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            File root = new File(outDir).getCanonicalFile();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // getCanonicalFile resolves ".." segments, so an entry named "../x" lands outside
                // root and makes the check below return 2.
                File target = new File(root, entry.getName()).getCanonicalFile();
                // The separator suffix stops a sibling such as "/out2" from passing a prefix test
                // against "/out".
                if (!target.getPath().startsWith(root.getPath() + File.separator) && !target.equals(root)) {
                    return 2;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are made here because a zip need not list a directory entry
                // before the files inside it.
                target.getParentFile().mkdirs();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    int len;
                    // in.read reads only the current entry's bytes and returns -1 at the entry's
                    // end.
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            // Any exception maps to 3, and files already written before the failure stay on disk.
            return 3;
        }
    }
}
