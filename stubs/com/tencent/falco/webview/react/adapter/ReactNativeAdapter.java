// Stand-in for the falco React Native page adapter: the React Native engine is not available
// here, so no page is ever shown through it (WebFactory gives every url to a web view).
package com.tencent.falco.webview.react.adapter;

import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;

public class ReactNativeAdapter extends BaseWebAdapter {
}
