// Stand-in for the pull-to-refresh library (Tencent fork of Ultra-Pull-To-Refresh): how far the
// content is pulled.
package com.tencent.pulltorefreshlayout;

public class PtrIndicator {
    int currentPos;
    int headerHeight;

    public int getCurrentPosY() {
        return currentPos;
    }

    public boolean isOverOffsetToRefresh() {
        return currentPos >= Math.max(headerHeight, 1);
    }
}
