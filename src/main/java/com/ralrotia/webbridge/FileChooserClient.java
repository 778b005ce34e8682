/*
 * Answers a page's file inputs by launching a picker through the ActivityLauncher that the host
 * supplies, then returns the chosen Uri to the page from onActivityResult. The host must call
 * setLauncher before any picker can open and must forward its activity results, which use request
 * code 1. One field holds the single-Uri callback and another the array callback, and each is
 * cleared once answered. prepareCompressFile resets the temp file that a compressed image would be
 * written to.
 */
package com.ralrotia.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ralrotia.f.image.ImageCompressor;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class FileChooserClient extends WebChromeClient {
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> fileCallbackArray;

    private ActivityLauncher launcher;

    /**
     * prepareCompressFile rewrites this to end in compress.png inside the temp directory.
     */
    private String tempPath = "";
    private String capturePath = "";
    private String sourcePath = "";

    public void setLauncher(ActivityLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        prepareCompressFile();
        fileCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // Opens a generic chooser over any openable content. acceptType and capture are not
        // consulted.
        launchChooser(Intent.createChooser(intent, "File Chooser"), 1);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        prepareCompressFile();
        // A still-pending array callback is answered with null first, so the earlier page request
        // is not left waiting before the new one replaces it.
        if (fileCallbackArray != null) {
            fileCallbackArray.onReceiveValue(null);
        }
        fileCallbackArray = filePathCallback;

        Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
        getAlbum.addCategory(Intent.CATEGORY_OPENABLE);
        getAlbum.setType("image/*");

        Intent pickImages = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImages.putExtra(Intent.EXTRA_TITLE, "选择上传的图片");

        // The gallery pick intent is launched directly with request code 1. Returning true tells
        // the WebView that this client will deliver the result.
        launchChooser(pickImages, 1);

        return true;
    }

    /**
     * Builds "<external storage>/QWB/temp" and creates it if missing. It then points tempPath at
     * compress.png there and deletes any existing copy, so each chooser session starts without a
     * stale file.
     */
    private void prepareCompressFile() {
        tempPath = Environment.getExternalStorageDirectory().getPath() + "/QWB/temp";
        File dirFile = new File(tempPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        tempPath = tempPath + File.separator + "compress.png";
        File tempFile = new File(tempPath);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * Without a launcher the intent is dropped and the stored callback stays pending.
     */
    private void launchChooser(Intent intent, int code) {
        if (launcher != null) {
            this.launcher.launch(intent, code);
        }
    }

    /**
     * Results for any other request code belong to someone else and are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 1) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            // Any result other than RESULT_OK leaves results null, and the callback below still
            // receives that null, which tells the page nothing was chosen.
            if (resultCode == Activity.RESULT_OK && requestCode == 1) {

                if (fileCallbackArray == null) {
                    return;
                }

                // With no returned intent, a Uri is produced only when capturePath is non-empty,
                // by compressing sourcePath into tempPath.
                if (intent == null) {
                    if (!capturePath.isEmpty()) {
                        Uri uri = compressImage(sourcePath, tempPath);
                        results = new Uri[]{ uri };
                    }
                }
                else {
                    // Only the single Uri in the intent's data is returned, never a
                    // multi-selection.
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[] { Uri.parse(dataString) };
                        Log.d("tag", intent.toString());
                    }
                }
            }

            if (fileCallbackArray != null) {
                fileCallbackArray.onReceiveValue(results);
            }

            // Cleared so that a later chooser does not reuse a callback that was already answered.
            fileCallbackArray = null;
        }
        else {
            if (requestCode == 1) {

                if (fileCallback == null) {
                    return;
                }

                // Single-callback path for API levels below 21: the page gets null when the user
                // cancels or no intent comes back.
                Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            }
        }
    }

    private Uri compressImage(String srcPath, String dstPath) {
        File result = null;
        try {
            // Compressor exceptions are printed and not rethrown.
            result = ImageCompressor.compressToFile(srcPath, dstPath, 1000, 92);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri uri = Uri.fromFile(result);
        return  uri;
    }

    /**
     * Lets the host start the picker intent for a result, so this client needs no Activity of its
     * own.
     */
    public interface ActivityLauncher {
        void launch(Intent intent, int requestCode);
    }
}
