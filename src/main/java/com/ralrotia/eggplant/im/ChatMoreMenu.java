/*
 * Builds a bottom sheet afresh on each show. addItem adds a button only when its bit is set in
 * menuFlags, always in the order report, block, unfollow, and the cancel button comes last. Every
 * button dismisses the sheet before telling the listener, which may be null.
 */
package com.ralrotia.eggplant.im;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialog;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The "more" menu of a chat or a personal page: one row per item type in the flags (2 report,
 * 4 block, 16 unfollow), then 取消.
 */
public class ChatMoreMenu {
    public static final int ITEM_REPORT = 2;
    public static final int ITEM_BLOCK = 4;
    public static final int ITEM_UNFOLLOW = 16;

    public interface ChatMoreMenuListener {
        void onCancel();

        void onItemClick(int type);
    }

    private final Activity activity;
    /**
     * The default 6 (2|4) shows report and block; 20 (4|16) shows block and unfollow; 0 leaves
     * only the cancel button.
     */
    private int menuFlags = ITEM_REPORT | ITEM_BLOCK;
    private ChatMoreMenuListener listener;
    /**
     * Set by show; the button handlers dismiss the sheet through this field.
     */
    private BottomSheetDialog dialog;

    public ChatMoreMenu(Activity activity) {
        this.activity = activity;
    }

    /**
     * Read by addItem only while show runs, so call this before show; a sheet already open keeps
     * its rows.
     */
    public void setMenuFlags(int flags) {
        menuFlags = flags;
    }

    public ChatMoreMenu setListener(ChatMoreMenuListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog = new BottomSheetDialog(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        addItem(content, ITEM_REPORT, "举报");
        addItem(content, ITEM_BLOCK, "拉黑");
        addItem(content, ITEM_UNFOLLOW, "取消关注");
        Button cancel = new Button(activity);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
        content.addView(cancel);
        dialog.setContentView(content);
        dialog.show();
    }

    private void addItem(LinearLayout content, int type, String title) {
        // Bits with no row, such as 8, are ignored.
        if ((menuFlags & type) == 0) {
            return;
        }
        Button item = new Button(activity);
        item.setText(title);
        item.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onItemClick(type);
            }
        });
        content.addView(item);
    }
}
