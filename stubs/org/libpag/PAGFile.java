// Stand-in for libpag (org.libpag, the PAG animation player), which no registry serves for the support library:
// an animation file; here only found and read, not decoded.
package org.libpag;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PAGFile {
    private final String source;
    private final long length;

    private PAGFile(String source, long length) {
        this.source = source;
        this.length = length;
    }

    /** Null when the file can't be read. */
    public static PAGFile Load(String path) {
        File file = path == null ? null : new File(path);
        return file != null && file.isFile() && file.canRead() ? new PAGFile(path, file.length()) : null;
    }

    /** Null when the asset is missing. */
    public static PAGFile Load(AssetManager assets, String name) {
        try (InputStream in = assets.open(name)) {
            long length = 0;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                length += n;
            }
            return new PAGFile("asset:" + name, length);
        } catch (IOException e) {
            return null;
        }
    }
}
