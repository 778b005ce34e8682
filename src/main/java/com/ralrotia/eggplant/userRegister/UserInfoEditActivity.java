/*
 * Runs a two-step profile flow, a nickname and avatar page followed by an age, gender and location
 * page, each installed as the whole content view. Launch extras pick registration mode or re-edit
 * mode, and initPageByState chooses the first page from that mode and the stored profile. Avatar
 * images go through AvatarUploader, whose listener callbacks come back into this activity and
 * update the face page. Edits are applied to a clone of the shared UserInfo and sent to the
 * server; only a return code of 1 copies them into UserManager and saves. Exits that end the flow
 * report true or false to LoginCallbackHolder.listener.
 */
package com.ralrotia.eggplant.userRegister;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.common.utils.text.StringUtils;
import com.ralrotia.commonutils.AppSettingsOpener;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.commonutils.location.LocationHelper;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.AppToast;
import com.tencent.map.geolocation.TencentLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bellenor.FcgiGw;

/**
 * Implements AvatarUploader.AvatarListener so image selection, upload and audit results are
 * delivered to the face page held here.
 */
public class UserInfoEditActivity extends ReportBaseActivity implements AvatarUploader.AvatarListener {
    private UserFaceSelectView faceSelectView;
    private UserInfoMoreView moreInfoView;
    /**
     * Stays USER_REGISTER unless the launch intent's "from" extra is exactly "ReEdit", which
     * switches it to MINE.
     */
    private UserFaceSelectView.OpenFrom openFrom = UserFaceSelectView.OpenFrom.USER_REGISTER;
    /**
     * Seeded from the "authNickName" extra; loadNickName may replace it with a generated name
     * during registration.
     */
    private String nickName;
    private String avatarUrl;
    /**
     * Province and city are filled only by a successful location result and are otherwise left
     * null.
     */
    private String province;
    private String city;

    /**
     * Created lazily by getImagePicker and dropped in goToMainActivity.
     */
    private AvatarUploader imagePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String from = intent.getStringExtra("from");
        // A missing extra or any other value keeps registration mode.
        if (from != null && from.equals("ReEdit")) {
            openFrom = UserFaceSelectView.OpenFrom.MINE;
        }

        nickName = intent.getStringExtra("authNickName");
        avatarUrl = intent.getStringExtra("authAvatarUrl");

        // Must run after openFrom is decided, because generating a name depends on the mode.
        loadNickName();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initPageByState();
    }


    @Override
    public void onBackPressed() {
        // After the default back handling, a waiting login listener is told the flow did not
        // complete.
        super.onBackPressed();
        if (LoginCallbackHolder.listener != null){
            LoginCallbackHolder.listener.onResult(false);
        }
    }


    @Override
    protected void onPause() {
        // faceSelectView is checked first because moreInfoView is never cleared; after going back
        // from the identity page both are set, and the face page is the visible one.
        if (faceSelectView == null) {
            if (moreInfoView != null) {
                moreInfoView.pauseVideo();
            }
        } else {
            faceSelectView.pauseVideo();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (faceSelectView == null) {
            if (moreInfoView != null) {
                moreInfoView.resumeVideo();
            }
        } else {
            faceSelectView.resumeVideo();
        }
    }

    /**
     * The face page is shown when re-editing, or when the stored profile lacks a nickname or an
     * icon. For example, a registering user whose stored profile already has both goes straight to
     * the identity page. pageType records which page is shown.
     */
    private void initPageByState() {
        //从设置界面过来，信息展示
        String defFaceUrl = UserManager.getInstance().userInfo.iconUrl;
        // This local shadows the nickName field and holds the stored server-side nickname, not the
        // one from the intent.
        String nickName = UserManager.getInstance().userInfo.nickName;
        if ((openFrom == UserFaceSelectView.OpenFrom.MINE) || StringUtils.isEmpty(nickName) || StringUtils.isEmpty(defFaceUrl)) {
            showFaceSelectView(false);
            if (openFrom == UserFaceSelectView.OpenFrom.USER_REGISTER) {
                pageType = "reg_avatar_info";
            } else {
                pageType = "edit_info_page";
            }
        } else {
            showIdentityInfoPage();
            pageType = "reg_identity_info";
        }
    }

    /**
     * A non-empty nickname from the intent is kept. Otherwise a name is generated only in
     * registration mode, so in MINE mode it can stay null or empty.
     */
    private void loadNickName() {
        if (!StringUtils.isEmpty(nickName)) {
            return;
        }

        if (openFrom == UserFaceSelectView.OpenFrom.USER_REGISTER) {
            nickName = RegisterSession.getInstance().buildUserName();
        }
    }

    /**
     * isGoBack is true when returning from the identity page and is passed negated to
     * applyProfile.
     */
    private void showFaceSelectView(boolean isGoBack) {
        UserFaceSelectView userFaceSelectView = new UserFaceSelectView(this);

        userFaceSelectView.setCallback(new UserFaceSelectView.FaceSelectCallback() {
            @Override
            public void onBack() {
                finish();
                if (LoginCallbackHolder.listener != null){
                    LoginCallbackHolder.listener.onResult(false);
                }
            }

            @Override
            public void onNicknameSubmit(String nickName) {
                hideKeyboard();
                submitNickName(nickName);
                if (openFrom == UserFaceSelectView.OpenFrom.USER_REGISTER) {
                    ReportSender.send("reg_avatar_info_exit", null);
                }
            }

            @Override
            public void onOpenAvatarPicker() {
                checkStoragePermissionAndPick();

                if (openFrom == UserFaceSelectView.OpenFrom.USER_REGISTER) {
                    ReportSender.send("reg_avatar_info_photo_upload", null);
                }
            }

            @Override
            public void onAvatarSelected(String localPath) {
                getImagePicker().auditImage(localPath);
            }
        });
        // Fills the page with the current nickname and avatar URL fields.
        userFaceSelectView.applyProfile(nickName, avatarUrl, !isGoBack);
        userFaceSelectView.setOpenFrom(openFrom);

        // The reference is stored before the view is installed so lifecycle methods and uploader
        // callbacks reach the new page.
        faceSelectView = userFaceSelectView;
        setContentView(userFaceSelectView);
    }

    private void hideKeyboard() {
        InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever field held
        // focus.
        methodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    //相册
    private void checkStoragePermissionAndPick() {
        // Runtime permission checks apply only from API 23; on older versions picking starts
        // directly.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissions = new ArrayList<>();
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permissions.size() != 0) {
                // Request code 998 sends the result to the storage branch of
                // onRequestPermissionsResult, which only reports denials. Picking is not started
                // from there.
                requestPermissions(permissions.toArray(new String[0]),
                        998);
                return;
            }
        }

        getImagePicker().pickImage(this);
    }

    /**
     * Returns the single AvatarUploader for this activity, creating it on first use with this
     * activity as its listener.
     */
    private AvatarUploader getImagePicker() {
        if (this.imagePicker == null) {
            this.imagePicker = new AvatarUploader(this);
        }
        return this.imagePicker;
    }


    /**
     * Only the coarse location permission is checked, but the request asks for both listed
     * permissions under code 997.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            int permission = ActivityCompat.checkSelfPermission(this, permissions[0]);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 997);
                return;
            }
        }

        locateUser();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 997:
                // Location is attempted after any 997 result, whether or not the permission was
                // granted.
                locateUser();
                break;

            case 998:
                // Each result is examined separately, so several denied permissions would each
                // show their own dialog.
                for (int grantResult : grantResults) {
                    if (PackageManager.PERMISSION_DENIED == grantResult) {
                        showStoragePermissionDenied();
                    } else if (PackageManager.PERMISSION_GRANTED != grantResult) {
                        AppToast.makeText("拒绝需要的权限，无法选择图片:(", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Offers a shortcut to the app's system settings page; cancelling does nothing.
     */
    void showStoragePermissionDenied() {
        new ConfirmDialog(this,
                "温馨提示", "需要获取存储权限，才能继续使用", "取消", "去设置")
                .show(new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }
                });
    }

    private void openAppSettings() {
        // The package name passed to the opener is fixed here rather than read from the context.
        AppSettingsOpener opener = new AppSettingsOpener(this, "com.ralrotia.eggplant");
        opener.open();
    }

    private void locateUser() {
        // onLocationResult receives the outcome through a method reference.
        LocationHelper.getInstance().requestLocation(this, true, this::onLocationResult);
    }

    /**
     * On failure nothing changes. On success the fields are stored, and the identity page is
     * updated only if it already exists.
     */
    private void onLocationResult(boolean isSuccessful, TencentLocation result) {
        if (isSuccessful) {
            province = result.getProvince();
            city = result.getCity();
            if (moreInfoView != null) {
                moreInfoView.setLbsProvince(province);
                moreInfoView.setLbsCity(city);
            }
        }
    }

    //昵称和个人头像页
    private void submitNickName(String nickName) {
        // A null or unchanged nickname skips the server check and goes straight to submitProfile.
        String oldNickName = UserManager.getInstance().userInfo.nickName;
        if (nickName == null || nickName.equals(oldNickName)) {
            submitProfile(nickName);
            return;
        }

        UserInfoService.checkNickName(nickName, new UserInfoService.NicknameCheckCallback() {
            @Override
            public void onResult(UserInfoService.CheckType type, boolean isLegal, boolean isUsed) {
                // Results are posted to the UI thread before any dialog or view is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Legal and unused submits the profile; legal but used shows the taken
                        // message; illegal shows the forbidden-characters message.
                        if (isLegal) {
                            if (isUsed) {
                                showNickNameError("昵称已经被占用哦");
                                ReportSender.send("reg_avatar_info_nickname_repeat_prompt", null);
                            } else {
                                submitProfile(nickName);
                            }
                        } else {
                            showNickNameError("昵称中不可含有违规字符哦");
                        }
                    }
                });
            }

            @Override
            public void onError(UserInfoService.CheckType type, String track) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNickNameCheckFailed();
                    }
                });
            }
        });
    }

    /**
     * After the dialog, the face page's next button is set to state 3, while check and submit
     * failures use state 0.
     */
    private void showNickNameError(String msg) {
        new ConfirmDialog(this,
                "温馨提示", msg, null, "好的")
                .show();

        if (faceSelectView != null) {
            faceSelectView.setNextButtonState(3);
        }
    }

    private void showNickNameCheckFailed() {
        // The message depends on connectivity at the moment of failure, not on the error itself.
        String msg = NetworkUtils.isNetworkAvailable(this) ? "昵称检查失败，请重试" : "网络异常，请检查网络";
        new ConfirmDialog(this,
                "温馨提示", msg, null, "好的")
                .show();

        if (faceSelectView != null) {
            faceSelectView.setNextButtonState(0);
        }
    }

    /**
     * Does nothing once the face page is gone. Otherwise it writes the nickname into the page,
     * then compares the page's avatar URL and nickname with a clone of the stored profile.
     */
    private void submitProfile(String newNickName) {
        if (faceSelectView != null) {
            faceSelectView.defaultNick = newNickName;
        } else {
            return;
        }

        String newFaceUrl = faceSelectView.avatarUrl;
        String newNick = faceSelectView.defaultNick;

        boolean isSame = true;
        // Working on a clone keeps the shared profile unchanged until the server confirms the
        // update.
        UserInfo userInfo = (UserInfo) UserManager.getInstance().userInfo.clone();
        // A null value from the page leaves the stored field as is. For example, an unchanged
        // avatar with the nickname changed from "A" to "B" sends the old icon URL with "B".
        if (newFaceUrl != null && !newFaceUrl.equals(userInfo.iconUrl)) {
            userInfo.iconUrl = newFaceUrl;
            isSame = false;
        }

        if (newNick != null && !newNick.equals(userInfo.nickName)) {
            userInfo.nickName = newNick;
            isSame = false;
        }

        // When nothing differs, no request is made and the flow moves on directly.
        if (isSame) {
            finishEditFlow();
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("profile_pic_url", userInfo.iconUrl);
        map.put("nickname", userInfo.nickName);
        ReportSender.send("reg_avatar_info_submit_click", map);

        UserInfoService.updateUserInfo(userInfo, new UserInfoService.UserInfoUpdateCallback() {
            @Override
            public void onRetCode(long retCode) {
                // Results are handled on the main thread because they open dialogs and change
                // views.
                ThreadUtils.runOnMainThread(() -> handleUpdateResult(retCode, newFaceUrl, newNick));
            }

            @Override
            public void onError(int i, String track) {
                ThreadUtils.runOnMainThread(() -> handleUpdateError());
                // The failure report is sent from whichever thread delivers onError, separately
                // from the UI handling.
                Map<String, String> map = new HashMap<>();
                map.put("error_code", String.valueOf(i));
                ReportSender.send("reg_avator_info_submit_fail", map);
            }

            private void handleUpdateResult(long retCode, String newFaceUrl, String newNick) {
                // Only return code 1 counts as success; any other code shows the error dialog and
                // is reported with that code.
                if (retCode == 0x1) {
                    // Empty or null values are not copied into the shared profile before saving.
                    if (!StringUtils.isEmpty(newFaceUrl)) {
                        UserManager.getInstance().userInfo.iconUrl = newFaceUrl;
                    }
                    if (!StringUtils.isEmpty(newNick)) {
                        UserManager.getInstance().userInfo.nickName = newNick;
                    }

                    UserManager.getInstance().saveUserInfo();
                    finishEditFlow();
                    ReportSender.send("reg_avator_info_submit_success", null);
                } else {
                    showSubmitError();
                    Map<String, String> map = new HashMap<>();
                    map.put("error_code", String.valueOf(retCode));
                    ReportSender.send("reg_avator_info_submit_fail", map);
                }
            }

            private void handleUpdateError() {
                showSubmitError();
            }
        });
    }


    /**
     * In MINE mode the activity finishes and reports success. In registration mode the flow moves
     * on to the identity page.
     */
    private void finishEditFlow() {
        if (openFrom == UserFaceSelectView.OpenFrom.MINE) {
            finish();
            if (LoginCallbackHolder.listener != null){
                LoginCallbackHolder.listener.onResult(true);
            }
        } else {
            pageType = "reg_identity_info";
            ReportSender.send("reg_identity_info_enter", null);
            showIdentityInfoPage();
        }
    }


    private void showSubmitError() {
        // Offline always gives the network message; online, the text depends on the mode.
        String msg = NetworkUtils.isNetworkAvailable(this) ? (openFrom == UserFaceSelectView.OpenFrom.MINE ? "用户信息设置失败" :
                "用户信息更新失败") : "网络异常，请检查网络";
        new ConfirmDialog(this,
                "温馨提示", msg, null, "好的")
                .show();
        if (faceSelectView != null) {
            faceSelectView.setNextButtonState(0);
        }
    }

    //性别年龄页
    private void showIdentityInfoPage() {
        // The face page's video background is reset and the reference cleared, so lifecycle calls
        // then target moreInfoView.
        pageType = "reg_identity_info";
        if (faceSelectView != null) {
            faceSelectView.resetVideoBackground();
            faceSelectView = null;
        }

        // The identity view is built in a main-thread post delayed by 10 ms, so moreInfoView is
        // unset or stale until it runs.
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                UserInfoMoreView moreView = new UserInfoMoreView(UserInfoEditActivity.this);
                setContentView(moreView);
                moreInfoView = moreView;

                moreView.setCallback(new UserInfoMoreView.Callback() {
                    @Override
                    public void onNext() {
                        int age = moreView.getSelectAge();
                        int sex = moreView.getGender();
                        // These locals shadow the province and city fields; the view's current
                        // selection is what gets submitted.
                        String province = moreView.getCurProvince();
                        String city = moreView.getCurCity();
                        submitIdentityInfo(sex, age, province, city);

                        Map<String, String> map = new HashMap<>();
                        // The reported gender is the view's value plus one, so 0 is sent as "1".
                        map.put("gender", String.valueOf(sex + 1));
                        map.put("age", String.valueOf(age));
                        ReportSender.send("reg_identity_info_submit_click", map);
                    }

                    @Override
                    public void onBack() {
                        // Rebuilds a fresh face page with isGoBack true; the identity view object
                        // is kept in moreInfoView.
                        showFaceSelectView(true);
                        pageType = "reg_avatar_info";
                        ReportSender.send("reg_identity_info_exit", null);
                        ReportSender.send("reg_avatar_info_enter", null);
                    }

                    @Override
                    public void onLocationClick() {
                        // Location access goes through the permission check first; a successful
                        // fix then fills the province and city on this page.
                        requestLocationPermission();
                    }
                });
            }
        }, 10);
    }

    /**
     * Applies gender, age and location to a clone and sets the next button to state 2 while the
     * request is pending.
     */
    private void submitIdentityInfo(int newSex, int newAge, String province, String city) {
        UserInfo info = (UserInfo) UserManager.getInstance().userInfo.clone();
        info.setBasicInfo(newSex, newAge, province, city);

        moreInfoView.setNextButtonState(2);
        UserInfoService.updateUserInfo(info, new UserInfoService.UserInfoUpdateCallback() {
            @Override
            public void onRetCode(long i) {
                ThreadUtils.runOnMainThread(() -> handleIdentityResult(i, newSex, newAge, province, city));
            }

            @Override
            public void onError(int i, String track) {
                ThreadUtils.runOnMainThread(() -> handleIdentityError(i));
            }

            private void handleIdentityResult(long ret, int newSex, int newAge, String province, String city) {
                // On code 1 the shared profile gets the same values and is saved, the main screen
                // opens and the registration session is reset.
                if (ret == 0x1) {
                    UserManager.getInstance().userInfo.setBasicInfo(newSex, newAge, province, city);
                    UserManager.getInstance().saveUserInfo();
                    goToMainActivity();
                    RegisterSession.getInstance().reset();
                    ReportSender.send("reg_flow_complete", null);
                    ReportSender.send("reg_identity_info_submit_success", null);
                } else {
                    showSubmitError();
                    // Besides the shared error dialog, the identity page's button is returned to
                    // state 0 so the user can retry.
                    moreInfoView.setNextButtonState(0);

                    Map<String, String> map = new HashMap<>();
                    map.put("error_code", String.valueOf(ret));
                    ReportSender.send("reg_identity_info_submit_fail", map);
                }
            }

            private void handleIdentityError(int ret) {
                showSubmitError();
                moreInfoView.setNextButtonState(0);

                Map<String, String> map = new HashMap<>();
                map.put("error_code", String.valueOf(ret));
                ReportSender.send("reg_identity_info_submit_fail", map);
            }
        });
    }

    private void goToMainActivity() {
        // Dropping the uploader means a later pick would create a new one.
        imagePicker = null;

        Intent center = new Intent(this, MainActivity.class);
        startActivity(center);
        finish();
    }

    @Override
    public void onImageSelected(String path) {
        // Shows the chosen local image on the face page; it is ignored if the face page is gone.
        if (faceSelectView != null) {
            faceSelectView.setAvatarBitmap(path);
        }
    }

    @Override
    public void onImageUploadComplete(boolean isSuccessful) {
        // A failed upload is shown as an unrecognized audit result, and a successful upload does
        // nothing here.
        if (!isSuccessful) {
            if (faceSelectView != null) {
                faceSelectView.onAuditResult(false, FcgiGw.AuditLevel.UNRECOGNIZED, false);
            }
        }
    }


    @Override
    public void onImageAuditFinish(FcgiGw.AuditLevel level, boolean isReviewed, String key) {
        // ADT_OK and ADT_REVIEW both count as passing, but only ADT_OK stores the key as the
        // avatar URL. In MINE mode that also requires isReviewed. Any other level is shown to the
        // page as ADT_NOK.
        if (level == FcgiGw.AuditLevel.ADT_OK || level == FcgiGw.AuditLevel.ADT_REVIEW) {
            if (level == FcgiGw.AuditLevel.ADT_OK) {
                if (openFrom == UserFaceSelectView.OpenFrom.MINE) {
                    if (isReviewed && faceSelectView != null) {
                        faceSelectView.setAvatarUrl(key, isReviewed);
                    }

                } else {
                    if (faceSelectView != null) {
                        faceSelectView.setAvatarUrl(key, isReviewed);
                    }
                }
            }

            if (faceSelectView != null) {
                faceSelectView.onAuditResult(true, level, isReviewed);
            }
        } else {
            if (faceSelectView != null) {
                faceSelectView.onAuditResult(true, FcgiGw.AuditLevel.ADT_NOK,
                        isReviewed);
            }
        }

        // In registration mode anything but ADT_OK, including ADT_REVIEW, is reported as an upload
        // failure with code -999.
        if (openFrom == UserFaceSelectView.OpenFrom.USER_REGISTER) {
            if (level == FcgiGw.AuditLevel.ADT_OK) {
                ReportSender.send("reg_avatar_info_photo_upload_success", null);
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put("error_code", String.valueOf(-999));
                ReportSender.send("reg_avatar_info_photo_upload_fail", map);
            }
        }
    }

    @Override
    public void onImageAuditFailed(int errorCode) {
        if (faceSelectView != null) {
            faceSelectView.onAuditResult(true, FcgiGw.AuditLevel.UNRECOGNIZED, false);
        }


        if (openFrom == UserFaceSelectView.OpenFrom.USER_REGISTER) {
            HashMap<String, String> map = new HashMap<>();
            map.put("error_code", String.valueOf(errorCode));
            ReportSender.send("reg_avatar_info_photo_upload_fail", map);
        }
    }


    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }
}
