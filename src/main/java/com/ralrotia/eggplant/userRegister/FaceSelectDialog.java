/*
 * Lets the user pick a new avatar photo and save it to their profile. A click hands picking to a
 * lazily built AvatarUploader, which reports back through its listener methods as the image is
 * selected, uploaded and audited. An audited URL is kept in newAvatarUrl and sent as a profile
 * update through LoginChecker. Only after the server confirms does the shared UserManager profile
 * change and the button switch to its finish label. The callback is reported once and then nulled,
 * and setHeaderTips takes effect only if called before the dialog is first created.
 */
package com.ralrotia.eggplant.userRegister;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.common.utils.text.StringUtils;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.commonutils.image.ImageUtil;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.room.dialog.UIDialog;
import com.ralrotia.eggplant.session.LoginChecker;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;

import bellenor.FcgiGw;

public class FaceSelectDialog extends UIDialog implements View.OnClickListener, AvatarUploader.AvatarListener {

    private static final String TAG = FaceSelectDialog.class.getSimpleName();

    public interface ResultCallback {
        void onResult(boolean succ);
    }

    /**
     * Cleared after the finish click reports success, so the following dismiss() does not report a
     * second time.
     */
    private ResultCallback callback;

    private UIImageView userImageView;
    private TextView topLabel;
    private TextView tipsLabel;
    private UIButton selectButton;
    private AvatarUploader uploadManager;
    /**
     * Set only when an audit passes with an OK level. A failed audit, an audit error or cancelling
     * the save retry clears it, and the retry path resends this value.
     */
    private String newAvatarUrl;
    /**
     * Read only in onCreate, so calling setHeaderTips after the dialog has been created leaves the
     * label unchanged.
     */
    private String topTips;
    private LoginChecker userInfoUploadManager;

    public FaceSelectDialog(Context context, ResultCallback lis) {
        super(context);

        callback = lis;
    }

    @Override
    protected int getMargin() {
        return 0;
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_select_face;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userImageView = findViewById(R.id.header_image_view);
        topLabel = findViewById(R.id.header_tips_label);
        tipsLabel = findViewById(R.id.room_dialog_image_no_face_label);
        selectButton = findViewById(R.id.room_dialog_select_image);
        selectButton.setOnClickListener(this);

        if (topTips != null) {
            topLabel.setText(topTips);
        }
        // Shows the current avatar before anything is picked.
        resetImageView();
    }

    @Override
    public void show() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        lp.y = ScreenUtils.getScreenHeight();
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;
        dialogWindow.setAttributes(lp);
        super.show();
    }

    public void setHeaderTips(String tips) {
        topTips = tips;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.room_dialog_select_image:
                // The text compared here is the label set by the profile-update success callback,
                // so this branch is reached only after the new URL has been saved.
                if (selectButton.getText().equals("完成")) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    callback = null;
                    dismiss();
                } else {
                    onSelectButtonClicked();
                }
                break;
        }
    }

    public void dismiss() {
        // The result is true whenever an audited URL is held; cancelling the retry prompt after a
        // failed profile save clears the URL first.
        if (callback != null) {
            callback.onResult(!StringUtils.isEmpty(newAvatarUrl));
        }
        super.dismiss();
    }

    private void onSelectButtonClicked() {
        // Reuses the same uploader across clicks. Its callbacks return to this dialog as the
        // listener.
        getUploadManager().pickImage(AppContext.getCurrentActivity());
    }

    private AvatarUploader getUploadManager() {
        if (uploadManager == null) {
            uploadManager = new AvatarUploader(this);
        }
        return uploadManager;
    }

    /************************************************************************************************
     *                        AvatarUploader.AvatarListener                                         *
     ************************************************************************************************/

    @Override
    public void onImageSelected(String path) {
        // Shows a local preview decoded to the view's current size while upload and audit
        // continue. Button state 2 is held until an audit or upload callback sets it back to 0.
        Bitmap bm = ImageUtil.decodeFile(path, userImageView.getWidth(), userImageView.getHeight());
        userImageView.setImageBitmap(bm);
        selectButton.setState(2);
    }

    @Override
    public void onImageUploadComplete(boolean succ) {
        // A successful upload changes nothing here, because the result of the following audit
        // decides whether the URL is kept.
        if (!succ){
            resetImageView();
            selectButton.setState(0);
            showErrorToast("上传失败，请更换图片上传");
        }
        Logger.info(TAG, "onImageUploadComplete: " + succ);
    }

    @Override
    public void onImageAuditFinish(FcgiGw.AuditLevel level, boolean isOk, String picUrl) {
        String msg = null;
        // Both checks must pass. If the level is not ADT_OK, the first message is shown whatever
        // isOk is. If the level is ADT_OK but isOk is false, the message asking for a real avatar
        // is shown.
        if (level == FcgiGw.AuditLevel.ADT_OK && isOk) {
            newAvatarUrl = picUrl;
            requestUpdateAvatarUrl(picUrl);

        } else {
            newAvatarUrl = null;
            msg = level != FcgiGw.AuditLevel.ADT_OK ? "图片不符合审核要求，请重新选择图片" : "请上传包含真实头像的图片";
            ToastMessage confirmDialog = new ToastMessage(getContext(), msg, ToastMessage.ToastType.ERROR);
            confirmDialog.show();
            resetImageView();
            selectButton.setState(0);
        }
    }

    @Override
    public void onImageAuditFailed(int reason) {
        // Clears the held URL before resetImageView, so the view cannot fall back to an image that
        // did not pass.
        newAvatarUrl = null;
        resetImageView();
        selectButton.setState(0);
        ToastMessage confirmDialog = new ToastMessage(getContext(), "图片审核失败，请重新选择图片", ToastMessage.ToastType.ERROR);
        confirmDialog.show();
        Logger.info(TAG, "onImageAuditFailed failed");
    }

    /**
     * Checks sources in order: the saved profile icon, then newAvatarUrl, then the bundled
     * default. A new URL is therefore shown only while the profile has no icon.
     */
    private void resetImageView() {
        String imageUrl = UserManager.getInstance().userInfo.iconUrl;
        if (!StringUtils.isEmpty(imageUrl)) {
            SafeImageLoader.loadImage(getContext(), imageUrl, userImageView);
        } else {
            if (!StringUtils.isEmpty(newAvatarUrl)) {
                SafeImageLoader.loadImage(getContext(), newAvatarUrl, userImageView);
            } else {
                userImageView.setImageDrawable(AppContext.getCurrentActivity().getResources().getDrawable(R.drawable.avatar_default_image));
            }
        }
    }

    private void showErrorToast(String msg) {
        // A network error replaces whatever message the caller passed.
        if (NetworkUtils.isNetworkError(getContext())) {
            msg = "网络异常，请检查网络";
        }
        ToastMessage confirmDialog = new ToastMessage(getContext(), msg, ToastMessage.ToastType.ERROR);
        confirmDialog.show();
    }

    public void requestUpdateAvatarUrl(String picUrl) {
        // An empty URL is ignored. Each call, including each retry, uses a fresh LoginChecker.
        if (StringUtils.isEmpty(picUrl)) return;
        userInfoUploadManager = new LoginChecker();

        // The update is built on a clone, so the shared profile keeps its old icon unless the
        // server confirms. The clone is merged back and persisted in onComplete.
        final UserInfo updatedInfo = (UserInfo) UserManager.getInstance().userInfo.clone();
        updatedInfo.iconUrl = picUrl;
        userInfoUploadManager.updateProfile(updatedInfo, new LoginChecker.StateCallback() {
            @Override
            public void onComplete() {
                UserManager.getInstance().userInfo.mergeFrom(updatedInfo);
                UserManager.getInstance().saveUserInfo();
                selectButton.setState(0);
                // This text is what onClick compares against to treat the next click as finishing.
                selectButton.setText("完成");
                tipsLabel.setText("");
                new ToastMessage(getContext(), "上传成功").show();
                Logger.info(TAG, "requestUpdateAvatarUrl success: ");
            }

            @Override
            public void onFailure(int i) {
                selectButton.setState(0);
                saveRequestFailed();
                Logger.info(TAG, "requestUpdateAvatarUrl failed: " + i);
            }
        });
    }

    private void saveRequestFailed() {
        String message;

        if (NetworkUtils.isNetworkError(getContext())) {
            message = "保存失败，请检查网络";
        } else {
            message = "保存失败，请重试";
        }

        // Retry resends the held URL. Cancel clears it first, so the dismiss that follows reports
        // false.
        ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), message, null, "取消", "重试");
        confirmDialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                newAvatarUrl = null;
                dismiss();
            }

            @Override
            public void onConfirm() {
                requestUpdateAvatarUrl(newAvatarUrl);
            }
        });
    }
}
