// Stand-in for the QQ Connect open SDK (com.tencent.tauth / com.tencent.connect), which no registry serves:
// the answer of a call to QQ.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
