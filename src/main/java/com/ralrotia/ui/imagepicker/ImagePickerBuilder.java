/*
 * A fluent builder that opens the picker or camera activity and hands the result back through a
 * one-shot broadcast receiver. create stores the context and the setters fill in options and the
 * listener. start or startTakePicture then fills defaults, puts them in intent extras, starts the
 * activity and registers a receiver for the matching action. That receiver reads the items and
 * result code from the broadcast, calls the listener if one is set, and unregisters itself, so
 * each call gets at most one result.
 */
package com.ralrotia.ui.imagepicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralrotia.ui.imagepicker.bean.ImageItem;
import com.ralrotia.ui.imagepicker.impl.DefaultImageLoader;
import com.ralrotia.ui.imagepicker.loader.ImageLoader;
import com.ralrotia.ui.imagepicker.ui.ImageGridActivity;
import com.ralrotia.ui.imagepicker.ui.ImageTakeActivity;

import java.util.ArrayList;

/**
 * 图片选择器的构造器，以建造者模式调用
 */

public class ImagePickerBuilder {

    private Context context;
    private ImagePickerOptions options;
    private OnPickResultListener resultListener;
    private ImageLoader imageLoader;//图片加载器
    private ArrayList<String> selectedPaths;


    public interface OnPickResultListener{
        /**
         * orignalFullImg carries the selected_origin extra for the grid picker and is always true
         * for a taken picture.
         */
        public void onResult(int resultCode, ArrayList<ImageItem> imageItems,boolean orignalFullImg);
    }

    private ImagePickerBuilder(Context context){
        this.context = context;
    }

    public static ImagePickerBuilder create(Context context){
        return new ImagePickerBuilder(context);
    }

    public ImagePickerBuilder setOptions(ImagePickerOptions options){
        this.options = options;
        return this;
    }

    public ImagePickerBuilder setResultListener(OnPickResultListener resultListener){
        this.resultListener = resultListener;
        return this;
    }

    public void start(){
        // With a null context nothing is started and no receiver is registered.
        if (context == null){
            return;
        }

        Intent intent = new Intent(context, ImageGridActivity.class);

        // Missing options and a missing image loader are replaced with defaults and kept in the
        // builder, so a second start reuses them.
        if (options == null){
            options = new ImagePickerOptions();
        }
        intent.putExtra("extra_options",options);

        if (imageLoader == null){
            imageLoader = new DefaultImageLoader();
        }
        intent.putExtra("extra_image_loader",imageLoader);

        if (selectedPaths != null){
            intent.putExtra("selected_image_paths",selectedPaths);
        }

        // The receiver is registered right after the activity starts, and each call to start adds
        // its own receiver.
        context.startActivity(intent);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The listener is optional; either way the receiver unregisters itself after the
                // first broadcast, so it never outlives it.
                if (resultListener != null){
                    // 选中的图片转交出去
                    ArrayList<ImageItem> images = intent.getParcelableArrayListExtra("extra_image_items");
                    // A broadcast without extra_code gives result code 0, and a missing image list
                    // reaches the listener as null.
                    int resultCode = intent.getIntExtra("extra_code", 0);
                    boolean orignalFullImg = intent.getBooleanExtra("selected_origin",false);
                    resultListener.onResult(resultCode, images,orignalFullImg);
                }
                // 回调完成，反注册自身
                context.unregisterReceiver(this);
            }
        };

        registerPickerReceiver(context, receiver, "ACTION_SHOW_PICKER");
    }

    private static void registerPickerReceiver(Context context, BroadcastReceiver receiver, String action){
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver is registered as not exported, so other apps can't send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }


    /**
     * 调起系统拍照裁剪界面，触发拍照
     */
    public void startTakePicture(){
        if (context == null){
            return;
        }

        Intent intent = new Intent(context, ImageTakeActivity.class);

        if (options == null){
            options = new ImagePickerOptions();
        }
        intent.putExtra("extra_options",options);
        context.startActivity(intent);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (resultListener != null){
                    // 拍照完成后选中的图片转交出去
                    ArrayList<ImageItem> images = intent.getParcelableArrayListExtra("extra_image_items");
                    int resultCode = intent.getIntExtra("extra_code", 0);
                    // Photos from the camera screen are reported with the original-image flag set
                    // to true.
                    resultListener.onResult(resultCode, images,true);
                }
                // 回调完成，反注册自身
                context.unregisterReceiver(this);
            }
        };

        registerPickerReceiver(context, receiver, "ACTION_TAKE_PICTURE");
    }

}
