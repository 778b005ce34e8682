// Stand-in for the Tencent X5 web SDK (TBS, com.tencent.smtt), which no registry serves: it hands on to
// android.webkit. Why a request failed.
package com.tencent.smtt.export.external.interfaces;

public abstract class WebResourceError {
    public abstract int getErrorCode();

    public abstract CharSequence getDescription();

    @Override
    public String toString() {
        return getErrorCode() + " " + getDescription();
    }
}
