// Stand-in for the pull-to-refresh library (the Tencent fork of Ultra-Pull-To-Refresh, package
// com.tencent.pulltorefreshlayout), which no registry serves: when a pull may start, and what
// a refresh does.
package com.tencent.pulltorefreshlayout;

import android.view.View;

public interface PtrHandler {
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
