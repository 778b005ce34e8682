/*
 * Builds the settings screen: onCreateView inflates the layout, then wires the back bar, sign-out,
 * account removal, the two agreement pages, the update check, the version label and the
 * notification switch, each reading its views from rootView. Sign-out goes through LoginApi and,
 * on success, logs out via UserManager and closes the host activity. Account removal only forwards
 * to the FragmentCallback given by setCallback. The notification switch mirrors the system
 * notification setting that ForegroundTracker reads, and onResume re-syncs it. Tapping the version
 * label five times within a second flips DebugSettings.networkDebug and persists it.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrotia.boot.rqd.CrashReportManager;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.commonUI.WebViewActivity;
import com.ralrotia.eggplant.debug.DebugSettings;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.LoginApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.push.ForegroundTracker;
import com.ralrotia.ui.button.UISwicth;
import com.tencent.qcloud.tim.uikit.base.BaseFragment;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

public class SettingFragment extends BaseFragment {

    private static final String TAG = SettingActivity.class.getSimpleName();

    private View rootView;
    private NavigationBar topBar;
    private UISwicth notificationSwitch;
    /**
     * Receiver of onSignedOut; it may stay null, in which case notifyCallback does nothing.
     */
    private FragmentCallback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view for its host to attach, and
        // every init method below looks up children in rootView, so they must all run after this
        // line.
        rootView = inflater.inflate(R.layout.layout_setting_fragement, container, false);
        initTopBar();
        initSignOutButton();
        initAccountRemoveButton();
        initUserProtocolButton();
        initPrivacyProtocolButton();
        initVersionUpgradeButton();
        initVersionText();
        initNotificationSwitch();
        return rootView;
    }

    private void initTopBar() {
        topBar = rootView.findViewById(R.id.setting_top_bar);
        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole host activity rather than only this fragment.
                getActivity().finish();
            }
        });
    }

    private void initSignOutButton() {
        rootView.findViewById(R.id.sign_out).setOnClickListener(v -> onSignOutClicked(v));
    }

    private void onSignOutClicked(View view) {

        ConfirmDialog dialog = new ConfirmDialog(getActivity(), "退出登录", "确认退出当前账号？", "确认退出", "取消");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                signOut();
            }

            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * LoginApi reports in two ways: onResult with the server's answer, and onError when the
     * request itself fails. Local logout happens only when result is true, so any other outcome
     * leaves the session as it was and just shows a toast.
     */
    private void signOut() {
        LoginApi.signOut(new LoginApi.SignOutCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    UserManager.getInstance().logout(UserManager.LogoutReason.signOut);
                    // The result can arrive after the fragment has been detached, when getActivity
                    // returns null, hence the check before finish.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                } else {
                    ToastUtil.toastShortMessage("退出失败，请稍后再试");
                }
            }

            @Override
            public void onError(String msg) {
                ToastUtil.toastShortMessage("网络失败， 请重试！");
            }
        });
    }

    private void initAccountRemoveButton() {
        rootView.findViewById(R.id.account_remove).setOnClickListener(v -> onAccountRemoveClicked(v));
    }

    /**
     * Account removal does no work here; it only tells the host through notifyCallback, which
     * reuses onSignedOut.
     */
    private void onAccountRemoveClicked(View view) {
        notifyCallback();
    }

    private void initVersionText() {
        TextView versionView = rootView.findViewById(R.id.app_version_text);
        // The literal has no underscore, so split returns a one-element array holding the whole
        // string and the label reads 版本号 v1.1.4.1093; the fallback covers an empty result.
        String[] parsedVersion = "1.1.4.1093".split("\\_");
        versionView.setText(String.format("版本号 v%s", parsedVersion.length > 0 ? parsedVersion[0] : "1.1.4.1093"));

        // five taps within one second toggle GM mode
        versionView.setOnClickListener(new View.OnClickListener() {
            // Sliding window of the last five tap times, oldest at index 0. It starts as zeros,
            // which lie far below uptimeMillis, so nothing toggles before five real taps.
            long[] clickTimes = new long[5];

            @Override
            public void onClick(View v) {
                // Shift left to drop the oldest time, then store now in the last slot. Example:
                // taps at 1000, 1200, 1400, 1600 and 1800 ms leave index 0 at 1000, which is
                // within 1000 ms of 1800, so the mode flips.
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                if (clickTimes[0] >= SystemClock.uptimeMillis() - 1000) {
                    // Clearing the window means the next toggle needs five fresh taps, not just
                    // one more.
                    clickTimes = new long[5];

                    if (!DebugSettings.getInstance().networkDebug) {
                        DebugSettings.getInstance().networkDebug = true;
                        new ToastMessage(getActivity(), "已切换为GM模式").show();
                    } else {
                        DebugSettings.getInstance().networkDebug = false;
                        new ToastMessage(getActivity(), "已切换为普通模式").show();
                    }
                    // Both branches reach this, so the new flag is stored and survives a restart.
                    DebugSettings.getInstance().saveToPrefs(getActivity(), DebugSettings.CACHE_KEY);
                }
            }
        });
    }


    private void notifyCallback() {
        if (callback != null) {
            callback.onSignedOut();
        }
    }

    private void initUserProtocolButton() {
        Button button = rootView.findViewById(R.id.setting_user_protocol);
        button.setOnClickListener(v -> openUserProtocol(v));
    }

    /**
     * Opens the agreement in WebViewActivity with title and url extras. It starts from
     * AppContext's current activity instead of the fragment's, so it can be static and ignores its
     * view argument.
     */
    private static void openUserProtocol(View view) {
        Activity activity = AppContext.getCurrentActivity();
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", "用户协议");
        intent.putExtra("url", "https://storage.example/QZ/PD/protocol.html");
        activity.startActivity(intent);
    }

    private void initPrivacyProtocolButton() {
        Button button = rootView.findViewById(R.id.setting_user_pri_protocol);
        button.setOnClickListener(v -> openPrivacyProtocol(v));
    }

    private static void openPrivacyProtocol(View view) {
        Activity activity = AppContext.getCurrentActivity();
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", "隐私协议");
        intent.putExtra("url", "https://privacy.qq.com");
        activity.startActivity(intent);
    }

    private void initVersionUpgradeButton() {
        rootView.findViewById(R.id.versionUpgrade).setOnClickListener(v -> onVersionUpgradeClicked(v));
    }

    private static void onVersionUpgradeClicked(View view) {
        CrashReportManager.getInstance().checkForUpdate(true);
    }

    private void initNotificationSwitch() {
        notificationSwitch = rootView.findViewById(R.id.notification_switch);
        notificationSwitch.setOnSwitchListener(new UISwicth.OnSwitchListener() {
            @Override
            public void onSwitchChanged(View view, boolean isOn) {

                // The switch only reflects the system setting, which the app cannot change itself.
                // When the new position disagrees with ForegroundTracker, the user is offered a
                // trip to system settings.
                if (isOn != ForegroundTracker.isNotificationEnabled(getActivity())) {
                    ConfirmDialog dialog = new ConfirmDialog(getActivity(), "通知栏开关需要前往系统设置开关哦", null, "取消", "前往");
                    dialog.show(new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            // Declining puts the switch back to the real system state.
                            refreshNotificationSwitch();
                        }

                        @Override
                        public void onConfirm() {
                            // There is no refresh here; onResume calls refreshNotificationSwitch
                            // once the user comes back from system settings.
                            ForegroundTracker.openNotificationSettings(getActivity());
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the switch to match the current system permission; called when the dialog is declined
     * and on every resume.
     */
    private void refreshNotificationSwitch() {
        if (ForegroundTracker.isNotificationEnabled(getActivity())) {
            notificationSwitch.setSwitchOn(true);
        } else {
            notificationSwitch.setSwitchOn(false);
        }
    }


    /**
     * Must be called before the account-removal row is tapped, or that tap has no effect.
     */
    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshNotificationSwitch();
    }

    public interface FragmentCallback {
        void onSignedOut();
    }
}
