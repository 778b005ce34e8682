/*
 * Uploads one image in two asynchronous stages. First a gateway RPC is sent with a generated file
 * name, and its reply supplies a CDN URL plus a signed address. The file, or the byte array when
 * no path is set, is then sent with an OkHttp PUT to that address, and the outcome is reported
 * with the CDN URL to a weakly held Listener. setListener must be called before start, because
 * both result paths dereference callbackRef. The CDN URL is written on the RPC callback thread and
 * read on OkHttp's callback thread, so both accesses go through lock.
 */
package com.ralrotia.eggplant.upload;

import android.text.TextUtils;
import android.util.Log;

import com.ralrotia.account.AccountManager;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import bellenor.FcgiGw.UploadFaceIconReq;
import bellenor.FcgiGw.UploadFaceIconRsp;

public class UploadTask {

    public interface Listener {
        void onFinished(UploadTask task, boolean success, String fileUrl);
    }

    /**
     * Each task creates and uses its own OkHttpClient.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    private UploadCallback callback;
    /**
     * The weak reference does not keep the listener alive; once it has been collected, results are
     * silently dropped.
     */
    private WeakReference<Listener> callbackRef = null;

    private String filePath;
    private byte[] imageBytes;

    /**
     * Guarded by lock; it is set only after a usable gateway reply.
     */
    private String cdnUrl = null;
    private Object lock = new Object();

    public UploadTask(String filePath, UploadCallback callback) {
        this.filePath = filePath;
        this.callback = callback;
    }

    public void setListener(Listener listener) {
        this.callbackRef = new WeakReference<>(listener);
    }

    public UploadCallback getCallback() {
        return this.callback;
    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * Returns at once; the outcome arrives later through the Listener.
     */
    public void start() {
        uploadFaceIcon();
    }

    // Asks the server for a signed upload URL and the resulting CDN URL, then uploads the image to it.
    private void uploadFaceIcon() {


        // The name is the path's hashCode plus its extension, for example "-42.jpg" if the hash is
        // -42. A file name without a dot gets ".png". A negative hash keeps its minus sign.
        String fileName = null;
        if (!TextUtils.isEmpty(filePath)) {
            int fileCode = filePath.hashCode();
            int dotIndex = filePath.lastIndexOf(".");
            String suffix = ".png";
            // The extension is taken only when the last dot follows the last separator:
            // "/a/pic.jpg" gives ".jpg", while "/a.b/pic" gives ".png".
            if (dotIndex != -1 && dotIndex > filePath.lastIndexOf(File.separatorChar)) {
                suffix = filePath.substring(dotIndex);
            }
            fileName = fileCode + suffix;
        } else {
            // With no path, the current time's hashCode gives the name.
            int byteCode = new Date().hashCode();
            fileName = byteCode + ".png";
        }


        UploadFaceIconReq.Builder pbBuilder = UploadFaceIconReq.newBuilder();
        pbBuilder.setFile(fileName);
        pbBuilder.setBIZID(AccountManager.getInstance().getBiz());

        RpcRequest rpcReq = new RpcRequest("fcgi/gw/uploadfaceicon");
        rpcReq.setPbRequest(pbBuilder.build());
        rpcReq.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse response) {
                // The parse result may be null, and onIconRsp treats null as failure.
                UploadFaceIconRsp rsp = (UploadFaceIconRsp) response.parseResponse(UploadFaceIconRsp.getDefaultInstance());
                Log.e("onTaskSuccess", "OK!");
                onIconRsp(rsp);
            }

            @Override
            public void onError(RpcRequest req, RpcError error) {
                Log.e("onTaskFail", error.toString());
                onIconRsp(null);
            }
        });

        RpcManager.submitTask(rpcReq);
    }

    private void onIconRsp(UploadFaceIconRsp rsp) {
        // A missing reply, CDN URL or sign ends the task as failed with a null URL, and no upload
        // is attempted.
        if (rsp == null || TextUtils.isEmpty(rsp.getCDNUrl()) || TextUtils.isEmpty(rsp.getSign())) {
            if (callbackRef.get() != null) {
                callbackRef.get().onFinished(this, false, null);
            }
            return;
        }

        // Written under lock because notifyResult reads it from OkHttp's callback thread.
        synchronized (lock) {
            cdnUrl = rsp.getCDNUrl();
        }


        // An empty path selects the byte-array upload; either way, the sign field serves as the
        // PUT address.
        if (TextUtils.isEmpty(filePath)) {
            uploadBytesBody(rsp.getSign(), imageBytes);
        } else {
            File file = new File(filePath);
            uploadFileBody(rsp.getSign(), file);
        }
    }

    private String uploadFileBody(String url, File f) {

        // The body is read from the file when the request is sent, with the media type "image/".
        final RequestBody body = RequestBody.create(MediaType.parse("image/"), f);
        Request req = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        Call call = httpClient.newCall(req);
        // enqueue runs the call on OkHttp's threads, so this method returns null at once and the
        // outcome comes only through notifyResult.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx answer of the upload address counts as success.
                try {
                    notifyResult(response.isSuccessful());
                } finally {
                    // Closing the response releases its connection even when notifyResult throws.
                    response.close();
                }
            }
        });
        return null;
    }

    private String uploadBytesBody(String url, byte[] bytes) {
        // This body is built from the byte array and uses the same media type as the file upload.
        RequestBody body = RequestBody.create(bytes, MediaType.parse("image/"));
        Request req = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        Call call = httpClient.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    notifyResult(response.isSuccessful());
                } finally {
                    response.close();
                }
            }
        });
        return null;
    }

    /**
     * Runs on OkHttp's callback thread, not the main thread. A failed upload still passes the
     * stored CDN URL, because cdnUrl was set before the upload began.
     */
    public void notifyResult(boolean success) {
        String url = null;
        synchronized (lock) {
            url = cdnUrl;
        }

        if (callbackRef.get() != null) {
            callbackRef.get().onFinished(this, success, url);
        }

    }

}
