// Stand-in for Tencent's internal com.tencent.util.IOUtils (not served by any registry): only the
// call the code makes.
package com.tencent.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // quietly
            }
        }
    }
}
