/*
 * Provides a login screen that switches between a phone-and-code panel and a one-key quick-login
 * panel, with QQ and WeChat buttons beside them. Each login path calls a LoginApi method, and on
 * success passes the server's id, token and app ids to onLoginSuccess, which checks them, saves
 * them through UserManager and only then hands the name and icon to the LoginCallback. An overlay
 * Callback, when set, takes over both phone submission and the back button. Each attempt drives
 * the loading state of the visible panel's button and sends report events tagged with a login
 * channel, "1" for phone code and "4" for quick login.
 */
package com.ralrotia.eggplant.userRegister;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.utils.text.StringUtils;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.apps.ThirdPartyAppChecker;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.WebViewActivity;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.LoginApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.register.QuickLoginManager;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;
import com.ralrotia.login.LoginManager;
import com.ralrotia.login.LoginInfo;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.button.UIButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class UserLoginView extends LinearLayout implements View.OnClickListener {

    private UIButton backButton;
    private TextView titleLabel;
    private TelLoginView telLoginPanel;
    private QuickLoginView quickLoginPanel;

    /**
     * Stays null unless isOneKeyLoginAvailable held in initView; the quick panel, whose login
     * click calls oneKeyLogin, is only shown after this helper's init succeeds.
     */
    private QuickLoginManager loginHelper;

    /**
     * canLogin is asked before every click except the two agreement links; onResult runs only
     * after the login data has been saved and receives the nickname and portrait chosen by each
     * path.
     */
    public interface LoginCallback {
        boolean canLogin();
        void onResult(boolean firstLogin, String userName, String userIcon);
    }

    /**
     * Optional; when null, clicks are never blocked and a successful login is saved without
     * notifying anyone.
     */
    private LoginCallback callback = null;

    /**
     * For a host that shows this view as an overlay (LoginActivity): the phone number and code go
     * to onSubmit instead of being logged in here, and back calls onClose.
     */
    public interface Callback {
        void onSubmit(String number, String password);
        void onClose();
    }

    /**
     * When set, phone submissions go here instead of being logged in, and back closes the host
     * instead of switching to the quick panel.
     */
    private Callback overlayCallback = null;

    private WeakReference<Activity> activityRef;


    public UserLoginView(Context context) {
        super(context);
        initView(context);
    }

    public UserLoginView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 初始化
     */
    private void initView(Context context) {
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.user_login_registe, this);
        backButton = findViewById(R.id.login_view_title_back_btn);
        titleLabel = findViewById(R.id.login_view_title_label);
        telLoginPanel = findViewById(R.id.user_register_input_tel_panel);
        telLoginPanel.setVisibility(VISIBLE);
        quickLoginPanel = findViewById(R.id.user_register_quick_login_panel);
        quickLoginPanel.setVisibility(GONE);

        findViewById(R.id.login_view_title_back_btn).setOnClickListener(this);
        findViewById(R.id.qqLogin).setOnClickListener(this);
        findViewById(R.id.wechatLogin).setOnClickListener(this);
        findViewById(R.id.user_protocol).setOnClickListener(this);
        findViewById(R.id.user_pri_protocol).setOnClickListener(this);
        // An overlay host receives the number and code exactly as typed; without one the view logs
        // in itself through loginWithPhoneCode.
        telLoginPanel.setCallback(new TelLoginView.LoginCallback() {
            @Override
            public void onSubmit(String tel, String code) {
                if (overlayCallback != null) {
                    overlayCallback.onSubmit(tel, code);
                    return;
                }
                loginWithPhoneCode(tel, code);
            }
        });
        quickLoginPanel.setCallback(new QuickLoginView.QuickLoginListener() {
            @Override
            public void onLoginClick() {
                oneKeyLogin();
            }

            @Override
            public void onChangeTelClick() {
                showTelLoginPanel();
            }
        });

        // Decided once at construction: quick login is only tried on a first start with
        // verification enabled, and the phone panel stays visible until the helper reports a
        // successful init.
        if (isOneKeyLoginAvailable()) {
            initLoginHelper();
        }
    }

    /**
     * 设置当前Activity
     * @param activity activity
     */
    public void setWeakActivity(Activity activity) {
        // Held weakly so this view does not keep the activity alive; the same activity is also
        // handed to both panels, which are null-checked before use.
        activityRef = new WeakReference<>(activity);
        if (telLoginPanel != null) {
            telLoginPanel.setWeakActivity(activity);
        }
        if (quickLoginPanel != null) {
            quickLoginPanel.setWeakActivity(activity);
        }
    }



    private void initLoginHelper() {
        loginHelper = new QuickLoginManager();
        // The init result may arrive off the UI thread, so the panel switch is posted to it; on
        // success the quick panel is shown and preLogin starts, while on failure nothing changes
        // and the phone panel remains.
        loginHelper.init(new QuickLoginManager.InitCallback() {
            @Override
            public void onInitResult(boolean success) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            showQuickLoginPanel();
                            loginHelper.preLogin();
                        }
                    }
                });
            }
        });
    }

    private boolean isOneKeyLoginAvailable() {
        boolean isFirst = UserManager.getInstance().isFirstStart();
        boolean isVerifyEnabled = RegisterSession.getInstance().isVerifyEnabled();
        return isFirst && isVerifyEnabled;
    }

    /**
     * Quick mode hides back; phone mode shows it, and the back click in phone mode comes back here
     * unless an overlay host is set.
     */
    private void showQuickLoginPanel() {
        telLoginPanel.setVisibility(GONE);
        quickLoginPanel.setVisibility(VISIBLE);
        backButton.setVisibility(GONE);
        titleLabel.setText("注册登录");
    }

    /**
     * Makes back visible so the user can return to the quick panel; the quick-login failure paths
     * hide back again right after calling this.
     */
    private void showTelLoginPanel() {
        telLoginPanel.setVisibility(VISIBLE);
        quickLoginPanel.setVisibility(GONE);
        backButton.setVisibility(VISIBLE);
        titleLabel.setText("手机号登录注册");
    }

    @Override
    public void onClick(View v) {
        // The two agreement links always open, even when canLogin returns false; every other click
        // is dropped in that case.
        if (v.getId() != R.id.user_pri_protocol && v.getId() != R.id.user_protocol) {
            if (callback != null && !callback.canLogin()) {
                return;
            }
        }
        switch (v.getId()) {
            case R.id.login_view_title_back_btn:
                // With an overlay host, back only closes it and the panels are left as they are.
                if (overlayCallback != null) {
                    overlayCallback.onClose();
                    break;
                }
                showQuickLoginPanel();
                break;
            case R.id.qqLogin:
                thirdPartyLogin(LoginManager.LoginType.QQ_LOGIN);
                ReportSender.send("login_page_qq_click", null);
                break;
            case R.id.wechatLogin:
                thirdPartyLogin(LoginManager.LoginType.WX_LOGIN);
                ReportSender.send("login_page_wechat_click", null);
                break;
            case R.id.user_protocol:
                openUserAgreement();
                break;
            case R.id.user_pri_protocol:
                openPrivacyPolicy();
                break;
        }
    }

    /**
     * Loading is set before the SDK auth starts and cleared on every outcome, cancel included,
     * before any panel switch so setLoading still finds the quick panel's button.
     */
    private void oneKeyLogin() {
        setLoading(true);
        loginHelper.loginAuth(new QuickLoginManager.LoginResultListener() {
            @Override
            public void onCancel() {
                setLoading(false);
            }

            @Override
            public void onResult(int code, String token, String accessCode) {
                setLoading(false);
                // Code 0 sends token and access code on for server verification; -1 ends silently;
                // any other code, for example 3, shows a toast ending in (3), falls back to the
                // phone panel without back and reports error_code 3 with channel 4.
                if (code == 0) {
                    loginWithQuickCode(token, accessCode);
                } else if (code != -1) {
                    Toast.makeText(AppContext.getContext(), "您的手机号暂不支持一键登录（" + code + "）", Toast.LENGTH_SHORT).show();
                    showTelLoginPanel();
                    backButton.setVisibility(GONE);
                    Map<String, String> params = new HashMap<>();
                    params.put("error_code", String.valueOf(code));
                    params.put("login_channel", "4");
                    ReportSender.send("login_page_login_fail", params);
                }
            }
        });
    }

    /**
     * The server checks the quick-login token and returns the phone number, which is saved as the
     * user name with login type 0; the next_click report below is sent as soon as the request
     * starts, before any result, with an empty verification code.
     */
    private void loginWithQuickCode(String token, String accessCode) {
        setLoading(true);
        LoginApi.verifyLoginToken(token, accessCode, new LoginApi.LoginTokenCallback() {
            @Override
            public void onSuccess(boolean firstLogin, long miliao, String bhToken, String sdkAppId, long sdkAppIdNumer, String phone) {
                setLoading(false);
                onLoginSuccess(firstLogin, phone, miliao, bhToken, sdkAppId, sdkAppIdNumer, 0, null, null, null);
                Map<String, String> params = new HashMap<>();
                params.put("is_new_user", String.valueOf(firstLogin));
                params.put("login_channel", "4");
                ReportSender.send("login_page_login_success", params);
            }

            @Override
            public void onFailure(int code, String message) {
                setLoading(false);
                // Codes 2016 and 2017 get the same fallback as a non-zero SDK result; any other
                // code shows the server message, or a default containing the code when the message
                // is empty, and every failure is reported with channel 4.
                if (code == 2016 || code == 2017) {
                    Toast.makeText(AppContext.getContext(), "您的手机号暂不支持一键登录（" + code + "）", Toast.LENGTH_SHORT).show();
                    showTelLoginPanel();
                    backButton.setVisibility(GONE);
                } else {
                    if (StringUtils.isEmpty(message)) {
                        message = "登录失败，请重试（" + code + ")";
                    }
                    // The error toast is attached to the top activity rather than to this view's
                    // context.
                    Activity activity = AppContext.getTopActivity();
                    new ToastMessage(activity, message, ToastMessage.ToastType.ERROR).show();
                }
                Map<String, String> params = new HashMap<>();
                params.put("error_code", String.valueOf(code));
                params.put("login_channel", "4");
                ReportSender.send("login_page_login_fail", params);
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("verification_code", "");
        params.put("login_channel", "4");
        ReportSender.send("login_page_next_click", params);
    }


    /**
     * Saves the phone as typed (not a server value) as the user name with login type 0, and passes
     * the server's name and icon to the callback; every error shows the same wrong-code message
     * whatever its text and is reported with error_code -1.
     */
    private void loginWithPhoneCode(String phone, String code) {
        setLoading(true);
        LoginApi.loginWithVcode(phone, code, new LoginApi.LoginCallback() {
            @Override
            public void onSuccess(boolean firstLogin, long miliao, String bhToken, String sdkAppId,
                                  long sdkAppIdNumer, String accessToken, String userName, String userIcon) {
                setLoading(false);
                onLoginSuccess(firstLogin, phone, miliao, bhToken, sdkAppId, sdkAppIdNumer, 0, null, userName, userIcon);
                Map<String, String> params = new HashMap<>();
                params.put("is_new_user", String.valueOf(firstLogin));
                params.put("login_channel", "1");
                ReportSender.send("login_page_login_success", params);
            }

            @Override
            public void onError(String error) {
                setLoading(false);
                Activity activity = AppContext.getTopActivity();
                new ToastMessage(activity, "请输入正确的验证码", ToastMessage.ToastType.ERROR).show();
                Map<String, String> params = new HashMap<>();
                params.put("error_code", "-1");
                params.put("login_channel", "1");
                ReportSender.send("login_page_login_fail", params);
            }
        });
        Map<String, String> params = new HashMap<>();
        // A null code is reported as an empty string; this report goes out right after the request
        // starts, before any result.
        params.put("verification_code", code == null? "" : code);
        params.put("login_channel", "1");
        ReportSender.send("login_page_next_click", params);
    }

    /**
     * 第三方登陆
     */
    private void thirdPartyLogin(final LoginManager.LoginType type) {
        // The client app must be installed first; only a missing WeChat is reported, a missing QQ
        // only shows a toast.
        if (type == LoginManager.LoginType.QQ_LOGIN &&
                !ThirdPartyAppChecker.isQqInstalled(getContext())) {
            Toast.makeText(AppContext.getContext(), "未安装QQ", Toast.LENGTH_SHORT).show();
            return;
        } else if (type == LoginManager.LoginType.WX_LOGIN &&
                !ThirdPartyAppChecker.isWechatInstalled(getContext())) {
            ReportSender.send("login_page_wechat_fail", null);
            Toast.makeText(AppContext.getContext(), "未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        // The login manager returns an open id, access token, nickname and figure URL for QQ, or
        // only an auth code for WeChat, which the branches below pass to the matching server
        // login.
        UserManager.getInstance().initLoginManager(type, new com.ralrotia.login.LoginCallback() {
            @Override
            public void onSuccess(LoginInfo loginResult) {
                if (type == LoginManager.LoginType.QQ_LOGIN) {
                    loginWithQQ(loginResult);
                    ReportSender.send("login_page_qq_success", null);
                    if (!StringUtils.isEmpty(loginResult.figureUrl)) {
                        Map<String, String> params = new HashMap<>();
                        params.put("login_option", "2");
                        ReportSender.send("reg_avatar_info_extract_success", params);
                    } else {
                        Map<String, String> params = new HashMap<>();
                        params.put("login_option", "2");
                        params.put("error_code", "0");
                        ReportSender.send("reg_avatar_info_extract_fail", params);
                    }
                } else if (type == LoginManager.LoginType.WX_LOGIN) {
                    // An empty WeChat code cannot be exchanged, so it ends as a failure toast and
                    // report with no server call.
                    if (StringUtils.isEmpty(loginResult.code)) {
                        Toast.makeText(AppContext.getContext(), "登录失败，请重试", Toast.LENGTH_SHORT).show();
                        ReportSender.send("login_page_wechat_fail", null);
                    } else {
                        loginWithWeChat(loginResult.code);
                        ReportSender.send("login_page_wechat_success", null);
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // Code 2 gets the cancelled toast, 1 the timeout toast, any other the generic
                // retry toast; every failure is then reported for its platform, with anything not
                // QQ counted as WeChat.
                if (code == 2) {
                    Toast.makeText(AppContext.getContext(), "已取消", Toast.LENGTH_SHORT).show();
                } else if (code == 1) {
                    Toast.makeText(AppContext.getContext(), "超时请重试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AppContext.getContext(), "登录失败，请重试", Toast.LENGTH_SHORT).show();
                }
                if (type == LoginManager.LoginType.QQ_LOGIN) {
                    ReportSender.send("login_page_qq_fail", null);
                } else {
                    ReportSender.send("login_page_wechat_fail", null);
                }
            }
        });
    }

    /**
     * Only the button of the panel visible at call time changes, the phone panel winning if both
     * are visible: state 2 while loading, 0 otherwise, and nothing when neither panel is visible.
     */
    public void setLoading(boolean bl) {
        UIButton loadingButton = null;
        if (telLoginPanel != null && telLoginPanel.getVisibility() == VISIBLE) {
            loadingButton = telLoginPanel.getLoadingButton();
        } else if (quickLoginPanel != null && quickLoginPanel.getVisibility() == VISIBLE) {
            loadingButton = quickLoginPanel.getLoadingButton();
        }
        if (loadingButton != null) {
            if (bl) {
                loadingButton.setState(2);
            } else {
                loadingButton.setState(0);
            }
        }
    }

    /**
     * QQ登陆
     */
    private void loginWithQQ(final LoginInfo result) {
        // Nickname and figure URL are captured from the QQ result, so the server's nickname and
        // portrait are ignored; the call passes 1 with an empty code plus open id and access
        // token, whereas loginWithWeChat passes 0 with only the code.
        setLoading(true);
        final String userName = result.nickname;
        final String userIcon = result.figureUrl;
        LoginApi.loginWithOAuth(1, "",
                result.openId, result.accessToken, new LoginApi.LoginCallback() {
                    @Override
                    public void onSuccess(boolean firstLogin, long miliao, String bhToken, String sdkAppId,
                                          long sdkAppIdNumer, String accessToken, String nickname, String portrait) {
                        setLoading(false);
                        // Third-party logins save an empty user name, type 1 for QQ (2 for WeChat,
                        // 0 for phone) and the open id.
                        onLoginSuccess(firstLogin, "", miliao, bhToken, sdkAppId, sdkAppIdNumer,
                                1, result.openId, userName, userIcon);
                    }

                    @Override
                    public void onError(String error) {
                        setLoading(false);
                        // Non-empty error text is shown in parentheses; empty text gets the
                        // generic retry toast; QQ server errors send no report.
                        if (error.length() > 0) {
                            Toast.makeText(AppContext.getContext(), "登录失败(" + error + ")", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AppContext.getContext(), "登录失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void loginWithWeChat(String code) {
        setLoading(true);
        // WeChat sends only its auth code; the open id saved on success comes from the server
        // response.
        LoginApi.loginWithOAuth(0, code, "", "", new LoginApi.LoginCallback() {
            @Override
            public void onSuccess(boolean firstLogin, long miliao, String bhToken, String sdkAppId,
                                  long sdkAppIdNumer, String accessToken, String userName, String userIcon) {
                setLoading(false);
                onLoginSuccess(firstLogin, "", miliao, bhToken, sdkAppId, sdkAppIdNumer,
                        2, accessToken, userName, userIcon);
                // Avatar extraction is judged from the server's icon and reported with option 3,
                // while QQ reports option 2 from its own figure URL.
                if (!StringUtils.isEmpty(userIcon)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("login_option", "3");
                    ReportSender.send("reg_avatar_info_extract_success", params);
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("login_option", "3");
                    params.put("error_code", "0");
                    ReportSender.send("reg_avatar_info_extract_fail", params);
                }
            }

            @Override
            public void onError(String error) {
                setLoading(false);
                Toast.makeText(AppContext.getContext(), "登录失败: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 登录成功
     */
    void onLoginSuccess(boolean firstLogin, String username, long miliaoid, final String bhToken,
                        final String sdkappId, final long sdkAppIdNumer, int type, String accessToken,
                        String nickname, String portrait) {
        // Every login path ends here; a non-positive id or empty bhToken shows a toast and returns
        // without saving or calling back, for example an id of 0 with a valid token is still
        // rejected.
        if (miliaoid <= 0 || StringUtils.isEmpty(bhToken)) {
            Toast.makeText(AppContext.getContext(), "登录失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // Saved before callback.onResult, so the callback runs after UserManager already holds the
        // new login data.
        UserManager.getInstance().saveLoginData(firstLogin, username, miliaoid,
                bhToken, sdkappId, sdkAppIdNumer, type, accessToken);
        if (callback != null) {
            callback.onResult(firstLogin, nickname, portrait);
        }
    }

    /**
     * A failure to start the web view activity is printed and otherwise ignored, leaving the login
     * screen as it was.
     */
    private void openUserAgreement() {
        try {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("title", "用户协议");
            intent.putExtra("url", "https://docs.example/protocol.html");
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPrivacyPolicy() {
        try {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("title", "隐私协议");
            intent.putExtra("url", "https://privacy.qq.com");
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callback types can be set at once: this one gates clicks and receives results, while an
     * overlay host decides phone submit and back.
     */
    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * With this set, phone logins never reach onLoginSuccess here, so LoginCallback.onResult only
     * fires for quick, QQ and WeChat logins.
     */
    public void setCallback(Callback callback) {
        this.overlayCallback = callback;
    }
}
