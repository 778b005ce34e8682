package com.tencent.okweb.framework.component;

import com.tencent.okweb.framework.core.client.BaseWebClient;

/**
 * A view laid over the page (loading, error, title) that follows the page's load.
 */
public interface IComponent {
    void setWebClient(BaseWebClient baseWebClient);

    void onBackPress();

    void onTitleChange(String title);

    void onPageBegin(boolean isReload);

    void onPageError(String failUrl, String errorInfo, boolean isFromWvClient);

    void onPageComplete(boolean isReload);

    void reset();

    void onTimeout(String extra);

    void onDestroy();
}
