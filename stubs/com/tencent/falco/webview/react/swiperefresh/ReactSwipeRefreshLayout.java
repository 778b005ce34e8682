// Stand-in for falco's React Native pull-to-refresh layout: only the header class the app sets
// is kept; React Native pages are not available here.
package com.tencent.falco.webview.react.swiperefresh;

import com.tencent.falco.base.IWebViewService;

public class ReactSwipeRefreshLayout {
    public static Class<? extends IWebViewService.RNPTRHeader> mHeaderClazz;
}
