// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): its internal log.
package com.tencent.qapmsdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Magnifier {
    public static final LogUtil ILOGUTIL = new LogUtil();

    public static class LogUtil {
        private final Logger logger = LoggerFactory.getLogger("QAPM");

        public void exception(String tag, Throwable e) {
            logger.error(tag, e);
        }
    }
}
