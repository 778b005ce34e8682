// Stand-in for the pull-to-refresh library (Tencent fork of Ultra-Pull-To-Refresh): the default
// test of whether the content is at its top.
package com.tencent.pulltorefreshlayout;

import android.view.View;

public class PtrUtils {
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content == null || !content.canScrollVertically(-1);
    }
}
