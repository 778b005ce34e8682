package com.ralrotia.eggplant.image;

import android.content.Context;

import com.ralrotia.eggplant.room.dialog.ConfirmDialog;

/**
 * The alert shown when there is no network.
 */
public class NetworkAlert {

    public static void showNetworkErrorDialog(Context context) {
        new ConfirmDialog(context, "网络连接失败", "请检查网络设置后重试", null, "确定").show(null);
    }
}
