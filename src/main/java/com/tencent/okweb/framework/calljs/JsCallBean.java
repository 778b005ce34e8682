package com.tencent.okweb.framework.calljs;

import java.util.Map;

/**
 * One call into JS: the callback name and the result fields.
 */
public class JsCallBean {
    public String mCallback;
    public String mCallIndex;
    public Map<String, Object> mResultMap;
    public long mRemoteCallTimestamp;
    public int mErrorCode;
    public boolean isUseOldFunc;
}
