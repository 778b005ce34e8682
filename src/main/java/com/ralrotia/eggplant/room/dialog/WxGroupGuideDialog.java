/*
 * Shows a dialog with a remote image and an id string, and lets the user copy the id to the
 * clipboard or save the shown image to the gallery. The constructor only stores the id and URL.
 * onCreate binds the views from the layout, routes all three buttons to this listener, and then
 * fills the views. The image must have finished loading into the ImageView before saving can do
 * anything, because the save path reads the bitmap back from the view.
 */
package com.ralrotia.eggplant.room.dialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.image.ImageUtil;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

public class WxGroupGuideDialog extends UIDialog implements View.OnClickListener {

    private String        wxid;
    private String        wxUrl;
    private ImageView     wxImageView;
    private TextView      wxIdLabel;
    private UIButton      cancelButton;
    private UIButton      okButton;
    private Button        saveButton;


    @Override
    protected boolean isCancelTouchout() {
        return false;
    }

    @Override
    protected int getMargin() {
        // The 20 dp margin is converted to pixels for this dialog's context, so the gap matches
        // across screen densities.
        return DensityUtils.dipToPx(getContext(), 20.0F);
    }

    public WxGroupGuideDialog(Context context, @NonNull String wxid, String wxUrl) {
        super(context);
        this.wxid = wxid;
        this.wxUrl = wxUrl;
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_wx_guide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxImageView = findViewById(R.id.wx_image_view);
        wxIdLabel = findViewById(R.id.dialog_tips_wx_id);
        cancelButton = findViewById(R.id.room_dialog_cancel_btn);
        okButton = findViewById(R.id.room_dialog_ok_btn);
        saveButton = findViewById(R.id.room_dialog_save_image_label);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Runs only after every findViewById above, because it writes into wxImageView and
        // wxIdLabel; called earlier, those fields would still be null.
        updateUI();
    }

    private void updateUI() {
        // The save action later reads whatever drawable this call leaves in the view.
        SafeImageLoader.loadImage(getContext(), wxUrl, wxImageView);
        wxIdLabel.setText(wxid);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.room_dialog_cancel_btn:
                dismiss();
                break;
            case R.id.room_dialog_ok_btn: {
                onCopyWxId();
                break;
            }
            case R.id.room_dialog_save_image_label: {
                onSaveWxImageView();
                break;
            }
        }
    }

    /**
     * Dismisses first, then reaches the clipboard through the current activity from AppContext,
     * not through the dialog. The "wxid" label is only the ClipData description; the id itself is
     * the plain-text payload. An OK toast confirms the copy.
     */
    private void onCopyWxId() {
        dismiss();
        Activity context = AppContext.getCurrentActivity();
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String label = "wxid";
        ClipData clipData = ClipData.newPlainText(label, wxid);
        cmb.setPrimaryClip(clipData);
        new ToastMessage(context, "已复制到剪贴板").show();
    }

    private void onSaveWxImageView() {
        // Only a BitmapDrawable can hand back a Bitmap. If the image has not loaded yet, or the
        // view holds another drawable type, nothing is saved and no toast appears.
        if (!(wxImageView.getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) wxImageView.getDrawable()).getBitmap();
        ImageUtil.saveToGallery(bitmap, new ImageUtil.SaveCallback() {
            @Override
            public void onSaved() {
                new ToastMessage(AppContext.getContext(), "保存图片成功").show();
            }

            @Override
            public void onSaveFailed(int code) {
                // The failure code is ignored; any failure shows the same ERROR-type toast.
                new ToastMessage(AppContext.getContext(), "保存图片失败", ToastMessage.ToastType.ERROR).show();
            }
        });
    }
}
