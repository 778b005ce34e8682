/*
 * Turns a request path into a short name through a process-wide resolver that can be swapped out.
 * The default resolver strips a leading "/cgi-bin/" or "/" and drops everything from the first
 * "?". setPathResolver replaces the static field that later getPathResolver calls return.
 */
package com.tencent.qapmsdk.socket.handler;

import android.text.TextUtils;

public class PathResolver {

    public final static IPathResolver DEFAULT = new DefaultPathResolver();

    private static IPathResolver sPathResolver = DEFAULT;

    public static void setPathResolver(IPathResolver pathResolver) {
        // There is no null check, so passing null makes getPathResolver return null.
        sPathResolver = pathResolver;
    }

    public static IPathResolver getPathResolver() {
        return sPathResolver;
    }

    private static class DefaultPathResolver implements IPathResolver {

        private static final String PREFIX_BIN = "/cgi-bin/";
        private static final String SEPARATOR = "/";
        private static final String SEPARATOR_REGEX = "?";

        @Override
        public String resolve(String sourcePath) {
            String path = sourcePath;
            if (TextUtils.isEmpty(path)) {
                // Null and empty input are returned unchanged.
                return path;
            } else if (path.startsWith(PREFIX_BIN)) {
                int regexIndex = path.indexOf(SEPARATOR_REGEX);
                if (regexIndex != -1) {
                    // For "/cgi-bin/login?x=1", the "?" is at index 14, so substring(9, 14) gives
                    // "login".
                    path = path.substring(PREFIX_BIN.length(), regexIndex);
                } else {
                    path = path.substring(PREFIX_BIN.length());
                }
            } else if (path.startsWith(SEPARATOR)) {
                // 格式化 URL，去除开头的 / 和参数部分
                int regexIndex = path.indexOf(SEPARATOR_REGEX);
                if (regexIndex != -1) {
                    // For "/api/user?id=3", the "?" is at index 9, so the result is "api/user" and
                    // inner slashes are kept.
                    path = path.substring(SEPARATOR.length(), regexIndex);
                } else {
                    path = path.substring(SEPARATOR.length());
                }
            }
            // A path without a leading "/" comes back unchanged, query included.
            return path;
        }
    }
}
