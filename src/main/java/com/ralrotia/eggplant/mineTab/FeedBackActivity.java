/*
 * Shows a feedback web page and, when the page navigates to a link carrying an upload address,
 * sends the app's log file to that address. The navigation bar's right button opens a second web
 * page for the user's past feedback. Upload works on a copy of the log file: the copy is posted as
 * a multipart form through OkHttp, and it is deleted once a response or failure arrives.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import android.text.TextUtils;
import com.ralrotia.boot.link.LinkBuilder;
import com.ralrotia.commonutils.FileUtils;
import com.ralrotia.commonutils.HashUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.WebViewActivity;
import com.ralrotia.ui.button.UIButton;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FeedBackActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageType = "feedback_page";
        // The right button starts a plain WebViewActivity, passing its page through the "title"
        // and "url" extras. The returned button is then restyled so it shows the chat_more
        // drawable.
        UIButton tempButton = navigationBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedBackActivity.this, WebViewActivity.class);
                intent.putExtra("title", "我的反馈");
                intent.putExtra("url", "https://h5.aisee.qq.com/user-feedbacks");
                startActivity(intent);
            }
        });
        tempButton.setContentMode(0);
        tempButton.setBackgroundColor(Color.WHITE);
        tempButton.setBackgroundResource(R.drawable.chat_more);
    }

    @Override
    protected boolean shouldOverrideLoading(WebView view, String url) {
        // Links starting with "about:" return true before any upload check, so they never start an
        // upload.
        if (url.startsWith("about:")) {
            return true;
        }
        String submitUrl = LinkBuilder.extractUploadUrl(url);
        if (!TextUtils.isEmpty(submitUrl)) {
            uploadFeedbackLog(submitUrl);
        }
        // This returns false even after an upload has been started, so starting an upload never
        // marks the link as handled.
        return false;
    }

    /**
     * Returns without sending anything if the URL is empty, the logger has no file, the file is
     * empty, or LinkBuilder builds no upload URL. In all other cases the request is queued and
     * this method returns at once.
     */
    private void uploadFeedbackLog(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File logFile = Logger.getInstance().getLogFile();
        if (logFile == null) {
            return;
        }
        long fileSize = FileUtils.getFileSize(logFile.getPath());
        if (fileSize == 0) {
            return;
        }
        // The MD5 is taken from the live log file before the copy below is made.
        String md5Hex = HashUtils.getFileMd5(logFile);
        String uploadUrl = LinkBuilder.buildUploadUrl(url);
        if (TextUtils.isEmpty(uploadUrl)) {
            return;
        }
        // Only this copy is posted and later deleted; the live log file itself is left in place.
        final String filePath = LinkBuilder.createUploadCopy(logFile);
        MediaType fileType = MediaType.parse("multipart/form-data");
        RequestBody fileBody = RequestBody.create(fileType, new File(filePath));

        // The "fileType", "fileMd5" and "needBind" fields are plain form values sent next to the
        // file part named "file".
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("fileType", "csv")
                .addFormDataPart("fileMd5", md5Hex)
                .addFormDataPart("needBind", "true")
                .addFormDataPart("file", "logFile", fileBody)
                .build();
        Request request = new Request.Builder()
                .addHeader("Content-Type", "multipart/form-data")
                .url(uploadUrl)
                .post(requestBody)
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        // The call runs asynchronously, so both callbacks run on an OkHttp thread. onFailure
        // deletes the copy right there. onResponse first reads the body and then deletes the copy
        // from the UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("FeedBackActivity", "上传错误: " + e.toString());
                //上传失败之后,直接删除文件.
                FileUtils.deleteFile(filePath);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body with blocking I/O, so it is done here on the
                // background thread before switching to the UI thread.
                final String json = response.body().string();
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("FeedBackActivity", json);
                        FileUtils.deleteFile(filePath);
                    }
                });
            }
        });
    }
}
