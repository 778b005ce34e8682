// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// the kit's faces are "[name]" codes in the text; there are no face images here, so a code shows
// as its text.
package com.tencent.qcloud.tim.uikit.component.face;

import android.widget.TextView;

import java.util.regex.Pattern;

public class FaceManager {
    private static final Pattern FACE = Pattern.compile("\\[[^\\[\\]\\s]{1,8}\\]");

    public static boolean hasFace(String text) {
        return text != null && FACE.matcher(text).find();
    }

    public static void handlerEmojiText(TextView view, String text, int size) {
        view.setText(text);
    }
}
