// Stand-in for the mtt log SDK (com.tencent.mtt.log.access, not served by any registry), whose
// upload server cannot be had here: the answer to an upload (2 means uploaded).
package com.tencent.mtt.log.access;

public interface UploadCallback {
    void onResult(int resultCode, String resultMessage);
}
