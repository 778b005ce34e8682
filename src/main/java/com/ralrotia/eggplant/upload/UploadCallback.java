/*
 * Reports an upload's local path, its success flag and the resulting remote URL.
 */
package com.ralrotia.eggplant.upload;

public interface UploadCallback {
    void onUploadResult(String localFilePath, boolean success, String fileUrl);
}
