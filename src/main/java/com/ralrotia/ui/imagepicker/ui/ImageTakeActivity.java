package com.ralrotia.ui.imagepicker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ralrotia.commonutils.image.ImageUtil;
import com.ralrotia.ui.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes one picture with the system camera and broadcasts it as ACTION_TAKE_PICTURE
 * {extra_image_items, extra_code 1}; extra_code 0 with no images when nothing was taken.
 */
public class ImageTakeActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            } catch (Exception e) {
                sendResult(this, "ACTION_TAKE_PICTURE", null);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA) {
            sendResult(this, "ACTION_TAKE_PICTURE", resultCode == RESULT_OK ? saveCapture(this, data) : null);
            finish();
        }
    }

    /**
     * Saves the camera's picture (the bitmap in the result's "data" extra) as a JPEG in the cache
     * folder; null when the result holds none.
     */
    static ImageItem saveCapture(Context context, Intent data) {
        Object picture = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
        if (!(picture instanceof Bitmap)) {
            return null;
        }
        Bitmap bitmap = (Bitmap) picture;
        File file = new File(context.getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
        if (!ImageUtil.compressToFile(bitmap, file)) {
            return null;
        }
        ImageItem item = new ImageItem();
        item.name = file.getName();
        item.path = file.getAbsolutePath();
        item.size = file.length();
        item.width = bitmap.getWidth();
        item.height = bitmap.getHeight();
        item.mimeType = "image/jpeg";
        item.addTime = System.currentTimeMillis() / 1000;
        return item;
    }

    /**
     * Broadcasts one image (code 1) or none (code 0) to the waiting ImagePickerBuilder.
     */
    static void sendResult(Context context, String action, ImageItem item) {
        ArrayList<ImageItem> items = new ArrayList<>();
        if (item != null) {
            items.add(item);
        }
        sendResult(context, action, item != null ? 1 : 0, items);
    }

    static void sendResult(Context context, String action, int code, ArrayList<ImageItem> items) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putParcelableArrayListExtra("extra_image_items", items);
        intent.putExtra("extra_code", code);
        intent.putExtra("selected_origin", false);
        context.sendBroadcast(intent);
    }
}
