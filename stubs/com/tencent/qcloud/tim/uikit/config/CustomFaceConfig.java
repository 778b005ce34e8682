// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// the app's own face groups (it adds none).
package com.tencent.qcloud.tim.uikit.config;

public class CustomFaceConfig {
}
