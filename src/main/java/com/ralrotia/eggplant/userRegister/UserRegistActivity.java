/*
 * Login screen hosting UserLoginView. Login is blocked until the privacy agreement is accepted;
 * acceptance is stored in user preferences, then the phone-state permission is requested and app
 * activation is reported. A successful login result goes to profile editing with the auth nick and
 * avatar. Otherwise the activity checks whether user info is complete, refreshing it from the
 * server when needed, and routes to the main or edit screen, with a retry dialog on fetch failure.
 * Each route finishes this activity.
 */
package com.ralrotia.eggplant.userRegister;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.common.utils.text.StringUtils;
import com.ralrotia.boot.rqd.CrashReportManager;
import com.ralrotia.commonutils.PermissionUtil;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.UserPreferences;
import com.ralrotia.eggplant.AppActivateReporter;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.AgreementSpans;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.uibase.QueryDialog;
import com.ralrotia.report.EventReporter;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportSender;

import java.util.Arrays;

public class UserRegistActivity extends ReportBaseActivity {

    /**
     * Preferences key; true, the default on first launch, means the privacy dialog still has to be
     * shown.
     */
    public static final String SHOW_DIALOG_PROXY = "SHOW_DIALOG_PROXY";

    /**
     * Mirrors the stored flag and is what canLogin checks.
     */
    private boolean showPrivacyDialog = true;

    private UserLoginView loginView;

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    public void useActivityAnimation() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setupPage();
        pageType = "login_page";
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashReportManager.getInstance().onResume();
    }

    private void setupPage() {
        createLoginView();

        showPrivacyDialog = readShowDialogFlag();
        if (showPrivacyDialog) {
            showPrivacyDialog();
        }
    }

    private void createLoginView() {
        loginView = new UserLoginView(this);
        setContentView(loginView);
        loginView.setWeakActivity(this);
        loginView.setCallback(new UserLoginView.LoginCallback() {
            @Override
            public void onResult(boolean success, String nick, String avatar) {
                // A false result does not end here: checkLoginStatus may still lead to the main
                // screen.
                if (success) {
                    goToEditInfo(nick, avatar);
                } else {
                    checkLoginStatus();
                }
            }

            @Override
            public boolean canLogin() {
                // Every login attempt before acceptance reopens the dialog and is refused.
                if (showPrivacyDialog) {
                    showPrivacyDialog();
                }

                return !showPrivacyDialog;
            }
        });

    }

    private void showPrivacyDialog() {
        ReportSender.send("privacy_dialog_prompt", null);
        AgreementSpans.showAgreementDialog(this, getString(R.string.app_name), new QueryDialog.QueryDialogListener() {
            @Override
            public void onConfirm() {
                // Accepting stores false so later launches skip the dialog, then asks for the
                // phone-state permission.
                showPrivacyDialog = false;
                saveShowDialogFlag(showPrivacyDialog);
                requestPhonePermission();
                ReportSender.send("privacy_dialog_accept", null);
            }

            @Override
            public void onCancel() {
                // Denying stores true so the dialog appears again on the next attempt or launch.
                showPrivacyDialog = true;
                saveShowDialogFlag(showPrivacyDialog);
                ReportSender.send("privacy_dialog_deny", null);
            }
        });
    }

    private void requestPhonePermission() {
        PermissionUtil.requestPermission(this, (status, isDenied, permission) -> {
            onPhonePermissionResult(status, isDenied, permission);
        }, new String[]{Manifest.permission.READ_PHONE_STATE});
    }

    /**
     * The permission outcome is ignored; activation is reported whether granted or denied.
     */
    private void onPhonePermissionResult(boolean status, boolean isDenied, String permission) {
        initAccountSdk();
    }

    private void initAccountSdk() {
        AppActivateReporter.getInstance().onAppActivate();
    }

    private void goToEditInfo(String nick, String avatar) {
        Intent intent = new Intent(this, UserInfoEditActivity.class);
        // Extras are added only when non-empty.
        if (!StringUtils.isEmpty(nick)) {
            intent.putExtra("authNickName", nick);
        }
        if (!StringUtils.isEmpty(avatar)) {
            intent.putExtra("authAvatarUrl", avatar);
        }
        startActivity(intent);
        // Finishing means back does not return to the login screen.
        UserRegistActivity.this.finish();
    }

    private boolean readShowDialogFlag() {
        return UserPreferences.getInstance().getUserPreferences().getBoolean(SHOW_DIALOG_PROXY, true);
    }

    private void saveShowDialogFlag(boolean show) {
        SharedPreferences.Editor editor = UserPreferences.getInstance().getUserPreferences().edit();
        editor.putBoolean(SHOW_DIALOG_PROXY, show);
        // commit writes synchronously before returning.
        editor.commit();
    }

    private void checkLoginStatus() {
        if (UserManager.getInstance().isUserInfoComplete()) {
            goToMainActivity();
        } else {
            fetchUserInfo();
        }
    }

    private void fetchUserInfo() {
        // Loading stays shown until the refresh result is handled on the main thread.
        loginView.setLoading(true);
        UserManager.getInstance().refresh(new UserManager.RefreshCallback() {
            @Override
            public void onRefreshed(boolean result) {
                // The refresh callback's thread is not assumed, so handling is posted to the main
                // thread.
                ThreadUtils.runOnMainThread(() -> handleUserInfoResult(result));
            }

            private void handleUserInfoResult(boolean result) {
                loginView.setLoading(false);
                if (result) {
                    if (UserManager.getInstance().isUserInfoComplete()) {
                        goToMainActivity();
                    } else {
                        goToUserInfoEdit();
                    }
                } else {
                    showFetchError();
                }
            }
        });
    }
    private void showFetchError() {
        ConfirmDialog dialog = new ConfirmDialog(this, "信息拉取失败", "信息拉取失败，请检查网络设置", "取消", "重试");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Retry runs the whole fetch again; cancel leaves the user on the login screen
                // with loading already off.
                fetchUserInfo();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void goToUserInfoEdit() {
        Intent intent = new Intent(this, UserInfoEditActivity.class);
        startActivity(intent);
        UserRegistActivity.this.finish();
    }

    private void goToMainActivity() {
        int loginType = UserManager.getInstance().userInfo.loginType;
        // loginType is reported shifted by one; for example, loginType 0 gives login_channel "1".
        // dataList is set before the activity finishes.
        dataList = Arrays.asList(new EventReporter.EventParam("login_channel", String.valueOf(loginType + 1)));

        // Every path out of this screen starts the next activity and then finishes this one.
        startActivity(new Intent(UserRegistActivity.this, MainActivity.class));
        UserRegistActivity.this.finish();
    }

}
