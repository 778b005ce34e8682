/*
 * Lets the user pick one image, compresses it when large, uploads it and then submits the uploaded
 * URL for an image audit. Control runs from the picker result through onImageChosen, compressImage
 * and uploadImage to auditImage. Each step ends by calling the one listener given at construction.
 * Upload and audit results are moved to the main thread before the listener is called.
 */
package com.ralrotia.eggplant.userRegister;

import android.app.Activity;
import android.graphics.Bitmap;

import com.common.utils.text.StringUtils;
import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppDirs;
import com.ralrotia.commonutils.FileUtils;
import com.ralrotia.commonutils.ImageUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.uibase.IconToast;
import com.ralrotia.eggplant.upload.UploadCallback;
import com.ralrotia.eggplant.upload.UploadManager;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;
import com.ralrotia.ui.imagepicker.ImagePickerBuilder;
import com.ralrotia.ui.imagepicker.ImagePickerOptions;
import com.ralrotia.ui.imagepicker.bean.ImageItem;

import java.util.ArrayList;

import bellenor.FcgiGw;

public class AvatarUploader {

    /**
     * Holds the upload in progress. It is set by uploadImage and cleared on the main thread once
     * the upload reports back.
     */
    private UploadManager uploader;

    /**
     * May be null, so every call into it is guarded by a null check.
     */
    private AvatarListener listener;

    public AvatarUploader(AvatarListener listener) {
        this.listener = listener;
    }

    /**
     * Only a result code of 1 with at least one image moves on, and only the first image's path is
     * used.
     */
    public void pickImage(Activity activity) {
        ImagePickerOptions options = new ImagePickerOptions();
        options.maxCount = 1;
        options.showCameraItem = true;
        options.enableCrop = true;
        options.multiSelect = false;
        options.showGif = false;
        options.showPreview = true;
        ImagePickerBuilder.create(activity)
            .setOptions(options)
            .setResultListener(new ImagePickerBuilder.OnPickResultListener() {
                @Override
                public void onResult(int resultCode, ArrayList<ImageItem> resultImages, boolean original) {
                    if (resultCode == 1 && resultImages.size() > 0) {
                        ImageItem image = resultImages.get(0);
                        onImageChosen(image.path);
                    }
                }
            }).start();
    }

    /**
     * An empty path is dropped silently. A GIF is rejected with an alert toast before the listener
     * hears anything. Otherwise the listener gets the original path, while the possibly compressed
     * copy is what gets uploaded.
     */
    private void onImageChosen(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        String toUpload = compressImage(path);
        if (toUpload != null && toUpload.endsWith(".gif")) {
            IconToast.show("暂不支持GIF格式图片", IconToast.ToastType.ALERT);
            return;
        }

        if (listener != null) {
            listener.onImageSelected(path);
        }
        uploadImage(toUpload);
    }

    /**
     * Keeps the source path unless the decoded bitmap is above 900 pixels on both sides. For
     * example, a 1200x1000 bitmap is saved as a JPEG at quality 80 into one fixed cache file that
     * is reused on each call. A 1200x800 bitmap keeps the source because its height is not above
     * 900. A failed decode or rotation, or an empty output file, also falls back to the source
     * path.
     */
    private String compressImage(String srcPath) {
        final int compressTarget = 900;
        int r = ImageUtils.getRotation(srcPath);

        Bitmap bitmap = ImageUtils.decodeBitmap(srcPath, compressTarget);
        if (bitmap == null) {
            return srcPath;
        }
        // The stored rotation is applied negated, so 90 becomes -90. The rotated bitmap only feeds
        // the size check; the saved copy is made from srcPath.
        if (r != 0) {
            bitmap = ImageUtils.rotateBitmap(0 - r, bitmap);
        }

        if (bitmap == null) {
            return srcPath;
        }
        if (bitmap.getWidth() > compressTarget && bitmap.getHeight() > compressTarget) {
            String destPath = AppDirs.getImageCacheDir() + "/eggplantHeader.jpg";
            ImageUtils.saveCompressed(srcPath, destPath, compressTarget, 80);
            if (FileUtils.getFileSize(destPath) > 0) {
                return destPath;
            }
        }
        return srcPath;
    }

    /**
     * Replaces any earlier UploadManager in the field. The result is handed to the main thread.
     * There, a successful upload with a non-empty URL goes straight to auditing, and anything else
     * reports onImageUploadComplete(false).
     */
    private void uploadImage(final String path) {
        uploader = new UploadManager();
        uploader.uploadFile(path, new UploadCallback() {
            @Override
            public void onUploadResult(String filePath, boolean result, String url) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        uploader = null;
                        if (result && !StringUtils.isEmpty(url)) {
                            auditImage(url);
                        } else {
                            if (listener != null) {
                                listener.onImageUploadComplete(false);
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * 请求接口，审核图片
     */
    public void auditImage(String picUrl) {
        // Sends the account's business id and the image URL to the fcgi/gw/cvrec RPC. Both the
        // response and the error path post to the main thread before notifying the listener.
        FcgiGw.CVRecReq.Builder req = FcgiGw.CVRecReq.newBuilder();
        req.setBIZID(AccountManager.getInstance().getBiz());
        req.setIMGURL(picUrl);
        RpcRequest task = new RpcRequest("fcgi/gw/cvrec");
        task.setPbRequest(req.build());
        task.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                FcgiGw.CVRecRsp rsp = (FcgiGw.CVRecRsp) response.parseResponse(FcgiGw.CVRecRsp.getDefaultInstance());
                rsp.getToken();
                FcgiGw.AuditLevel auditLevel = rsp.getAudit();
                // A W value above zero marks the business as whitelisted; zero or below does not.
                boolean isWhiteBiz = rsp.getW() > 0;
                ThreadUtils.runOnMainThread(()->notifyAuditFinish(auditLevel,isWhiteBiz, picUrl));
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                ThreadUtils.runOnMainThread(()->notifyAuditFailed(error));
            }


            private void notifyAuditFailed(RpcError error){
                if (listener != null) {
                    // Only the numeric error code reaches the listener.
                    listener.onImageAuditFailed(error.code);
                }
            }

            private void notifyAuditFinish(FcgiGw.AuditLevel auditLevel, boolean isWhiteBiz, String picUrl){
                if (listener != null) {
                    listener.onImageAuditFinish(auditLevel,isWhiteBiz, picUrl);
                }
            }
        });
        RpcManager.submitTask(task);

    }

    /**
     * onImageSelected fires before the upload starts. The upload then ends in
     * onImageUploadComplete(false), onImageAuditFinish or onImageAuditFailed.
     */
    public interface AvatarListener {

        void onImageSelected(String path);

        void onImageAuditFinish(FcgiGw.AuditLevel auditLevel, boolean isWhiteBiz, String picUrl);

        void onImageUploadComplete(boolean result);

        /**
         * 失败
         */
        void onImageAuditFailed(int code);

    }
}
