// Stand-in for the wrapper around the Tencent Cloud face-verification SDK, which can't be had here
// (it needs the SDK's camera and liveness check). This device has no face verification: start()
// answers at once, on the main thread, with status 0 (not verified) and no id or name.
package com.ralrotia.cloudface;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CloudFaceVerifier {

    /** Hands the app's face id order back to the SDK. */
    public interface FaceIdReceiver {
        void onFaceIdReady(String faceId, String orderNo, String nonce, String sign);

        void onFaceIdError(String msg);
    }

    public interface VerifyCallback {
        /** The SDK asks the app for a face id order for this id number and name. */
        void onRequestFaceId(FaceIdReceiver receiver, String id, String name);

        /** statusCode 1 is verified. */
        void onResult(int statusCode, String id, String name);
    }

    private final Activity activity;
    private CloudFaceOptions options;
    private VerifyCallback callback;

    private CloudFaceVerifier(Activity activity) {
        this.activity = activity;
    }

    public static CloudFaceVerifier with(Activity activity) {
        return new CloudFaceVerifier(activity);
    }

    public CloudFaceVerifier setOptions(CloudFaceOptions options) {
        this.options = options;
        return this;
    }

    public CloudFaceVerifier setCallback(VerifyCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        final VerifyCallback cb = callback;
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> cb.onResult(0, "", ""));
    }
}
