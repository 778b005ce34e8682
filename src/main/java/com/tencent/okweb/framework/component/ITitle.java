/*
 * Title bar component whose left button the host can rewire or hide.
 */
package com.tencent.okweb.framework.component;

import android.view.View;

/**
 * The page's title bar.
 */
public interface ITitle extends IComponent {
    void setLeftListener(View.OnClickListener listener);

    void hideLeftButton();
}
