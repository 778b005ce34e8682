// Stand-in for falco's default React Native package (native modules for React Native pages);
// the React Native engine is not available here.
package com.tencent.falco.webview.react.bridge;

public class DefaultFalcoReactPackage {
}
