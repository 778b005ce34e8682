// Stand-in for the options of the Tencent Cloud face-verification SDK wrapper, which can't be had
// here: it only carries what the callers hand in.
package com.ralrotia.cloudface;

public class CloudFaceOptions {
    public final String appId;
    public final String license;
    public final String userId;
    public final boolean showSuccessPage;

    public CloudFaceOptions(String appId, String license, String userId, boolean showSuccessPage) {
        this.appId = appId;
        this.license = license;
        this.userId = userId;
        this.showSuccessPage = showSuccessPage;
    }
}
