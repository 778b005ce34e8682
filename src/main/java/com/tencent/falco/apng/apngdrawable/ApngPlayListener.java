package com.tencent.falco.apng.apngdrawable;

public interface ApngPlayListener {
    void onAnimationStart(ApngDrawable apngDrawable);

    void onAnimationEnd(ApngDrawable apngDrawable);

    void onAnimationRepeat(ApngDrawable apngDrawable);
}
