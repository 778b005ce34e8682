// Stand-in for the LiteAV SDK's log (com.tencent.rtmp), which no registry serves: it writes to
// android.util.Log.
package com.tencent.rtmp;

import android.util.Log;

public class TXLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
