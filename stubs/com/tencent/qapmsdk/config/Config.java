// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): its settings; hosts whose requests are not reported.
package com.tencent.qapmsdk.config;

import java.util.ArrayList;
import java.util.List;

public class Config {
    public static List<String> whiteHttpHosts = new ArrayList<>();
}
