package com.ralrotia.eggplant.userRegister;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.commonutils.PrefsManager;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.ThisApplication;
import com.ralrotia.eggplant.commonUI.WebViewActivity;
import com.ralrotia.eggplant.image.AgreementSpans;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.uibase.QueryDialog;
import com.ralrotia.eggplant.userRegister.login.AccountStore;
import com.ralrotia.eggplant.userRegister.login.LoginHelper;
import com.ralrotia.eggplant.userRegister.login.carrier.ProtocolCallback;
import com.ralrotia.login.LoginManager;
import com.ralrotia.boot.rqd.UpgradeManager;
import com.ralrotia.commonutils.apps.ThirdPartyAppChecker;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.EventReporter;
import com.ralrotia.report.ReportEventBuilder;
import com.ralrotia.route.DMRouteUri;
import com.ralrotia.route.DMRouter;
import com.ralrotia.ui.base.DisplayUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.loading.UILoadingView;
import com.google.common.base.Strings;

import java.util.Arrays;

import org.libpag.PAGFile;
import org.libpag.PAGView;

/**
 * Login selection activity offering WeChat, QQ and phone login.
 * The buttons depend on which apps are installed on the device:
 * - WeChat and QQ installed → WeChat, phone and QQ buttons
 * - Only one of them installed → that app's button plus the phone button
 * - Neither installed → only the phone button
 * Includes a PAG animated background, privacy dialog handling and an inline login view.
 *
 * 登录页 Activity，提供微信、QQ 和手机登录选项。
 * 根据设备安装的应用动态调整按钮，
 * 包含 PAG 动画背景、隐私弹窗处理和行内登录视图。
 */
@DMRouteUri(host = "login_select")
public class LoginActivity extends ReportBaseActivity implements View.OnClickListener {

    // SharedPreferences key to store whether the privacy dialog should still be shown
    // 用于存储是否仍需显示隐私弹窗的 SharedPreferences 键
    public static final String SHOW_DIALOG_PROXY = "SHOW_DIALOG_PROXY";

    // SharedPreferences key to store the last selected login method (for instruction bubble display)
    // 用于存储上一次选择的登录方式的 SharedPreferences 键（用于显示引导气泡）
    public static final String LOGIN_METHOD = "LOGIN_METHOD";

    // Root content view of this activity.
    // 此 Activity 的根内容视图。
    private ViewGroup contentContainer;

    // Manages the login flow logic and third-party response handling.
    // 管理登录流程逻辑和第三方响应处理。
    private LoginHelper loginHelper;

    // Inline account/password login overlay view, or null if not shown.
    // 行内账号密码登录覆盖视图，未显示时为 null。
    private UserLoginView userLoginView;

    // First login button (primary action, e.g., WeChat).
    // 第一个登录按钮（主要操作，例如微信）。
    private UIButton firstLoginButton;

    // Icon image for the first login button.
    // 第一个登录按钮的图标图片。
    private ImageView firstLoginImage;

    // Label text for the first login button.
    // 第一个登录按钮的标签文本。
    private TextView firstLoginText;

    // Container for the second login option (hidden when neither WeChat nor QQ is installed).
    // 第二个登录选项的容器（微信和 QQ 都未安装时隐藏）。
    private RelativeLayout secondLoginContainer;

    // Second login button.
    // 第二个登录按钮。
    private UIButton secondLoginButton;

    // Icon image for the second login button.
    // 第二个登录按钮的图标图片。
    private ImageView secondLoginImage;

    // Label text for the second login button.
    // 第二个登录按钮的标签文本。
    private TextView secondLoginLabel;

    // Container for the third login option (shown only when both WeChat and QQ are installed).
    // 第三个登录选项的容器（仅在微信和 QQ 都已安装时显示）。
    private RelativeLayout thirdLoginContainer;

    // Third login button.
    // 第三个登录按钮。
    private UIButton thirdLoginButton;

    // Icon image for the third login button.
    // 第三个登录按钮的图标图片。
    private ImageView thirdLoginImage;

    // Label text for the third login button.
    // 第三个登录按钮的标签文本。
    private TextView thirdLoginLabel;

    // Whether the privacy consent dialog should be shown on the first login attempt.
    // 首次登录尝试时是否显示隐私协议弹窗。
    private boolean showProxyDialog = true;

    // Guards against showing the privacy dialog multiple times simultaneously.
    // 防止同时多次显示隐私协议弹窗的标志。
    private boolean dialogShowing = false;

    // Tips label showing the number of matched users.
    // 显示匹配人数的提示文本。
    private TextView matchTipsLabel;

    // Secondary tips label.
    // 次要提示文本。
    private TextView completeTipsLabel;

    // Background PAG animation view.
    // 背景 PAG 动画视图。
    private PAGView bgAnimView;

    // Runnable for the login timeout; cleared once it has run.
    // 登录超时的 Runnable；执行后置空。
    private Runnable timeoutRunnable;

    // Initializes the activity: sets layout, adjusts system UI flags, initializes animations,
    // button layout, protocol callback, and earlier logged-in login method instructions.
    // 初始化 Activity：设置布局、调整系统界面标志、初始化动画、按钮布局、协议回调，
    // 以及之前已登录的登录方式引导。
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_select);

        // Leave fullscreen mode and hide the navigation bar in sticky immersive mode.
        // 退出全屏模式，并以粘性沉浸模式隐藏导航栏。
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing FLAG_FULLSCREEN lets the status bar show while the navigation bar stays hidden;
        // with IMMERSIVE_STICKY a swipe brings the bar back only briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Set the page type for event tracking.
        // 设置页面类型用于事件追踪。
        pageType = "login_page";

        // Bind all view references and attach click listeners.
        // 绑定所有视图引用并附加点击监听器。
        bindViews();

        // Initialize background PAG animation.
        // 初始化背景 PAG 动画。
        initAnimation();

        // Configure button layout based on which apps are installed.
        // 根据安装的应用配置按钮布局。
        updateLoginButtons();
        // This is the first call to getLoginHelper here, so the helper is created now and its
        // protocol callback is set before any login click can reach it.
        initProtocolCallback();

        // Highlight the previously used login method if applicable.
        // 如果适用，高亮上次使用的登录方式。
        selectLoginInstruction();
    }

    // Binds references to all views and sets up click listeners.
    // Also binds the protocol links, sets the match tips and adjusts the protocol margin.
    // 绑定所有视图引用并设置点击监听器。
    // 还绑定协议链接、设置匹配提示并调整协议边距。
    private void bindViews() {
        // The account overlay is later added to this frame, so it draws above every login button.
        contentContainer = findViewById(android.R.id.content);
        // First (primary) login button.
        // 第一个（主要）登录按钮。
        firstLoginButton = findViewById(R.id.first_login_btn);
        // All three buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        firstLoginButton.setOnClickListener(this);

        firstLoginImage = findViewById(R.id.first_login_btn_image);
        firstLoginText = findViewById(R.id.first_login_btn_text);

        // Second login button (hidden when no third-party app is installed).
        // 第二个登录按钮（未安装三方应用时隐藏）。
        secondLoginContainer = findViewById(R.id.second_login_container);
        secondLoginButton = findViewById(R.id.second_login_view);
        secondLoginButton.setOnClickListener(this);

        secondLoginImage = findViewById(R.id.second_login_btn);
        secondLoginLabel = findViewById(R.id.second_login_label);

        // Third login button (shown only when both WeChat and QQ are installed).
        // 第三个登录按钮（仅在微信和 QQ 都已安装时显示）。
        thirdLoginContainer = findViewById(R.id.third_login_container);
        thirdLoginButton = findViewById(R.id.third_login_view);
        thirdLoginButton.setOnClickListener(this);

        thirdLoginImage = findViewById(R.id.third_login_btn);
        thirdLoginLabel = findViewById(R.id.third_login_text_label);

        // Bind tap handlers for User Agreement and Privacy Policy links.
        // 绑定用户协议和隐私政策链接的点击处理器。
        bindProtocolLinks();

        // Apply formatted promotional text to the tips labels.
        // 将格式化的推广文本应用到提示标签。
        setupMatchText();

        // Add bottom margin when navigation bar is present (edge-to-edge).
        // 在导航栏存在时添加底部边距（边缘到边缘）。
        adjustProtocolMargin();
    }

    // Sets click listeners on the User Agreement and Privacy Policy text views.
    // Opens the respective web page in an in-app WebViewActivity.
    // 设置用户协议和隐私政策文本视图的点击监听器。
    // 在应用内 WebViewActivity 中打开相应的网页。
    private void bindProtocolLinks() {
        findViewById(R.id.login_view_user_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage("用户协议", "https://docs.example/protocol.html");
            }
        });
        findViewById(R.id.login_view_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage("隐私协议", "https://privacy.example");
            }
        });
    }

    // Builds the promotional tip text with the number of matched profiles emphasized
    // using a larger and bolder font size span.
    // 构建推广提示文本，使用更大且加粗的字号 span 强调匹配到的账号数量。
    private void setupMatchText() {
        matchTipsLabel = findViewById(R.id.login_match_tips_label);
        completeTipsLabel = findViewById(R.id.login_tips_complete_label);
        // cityName holds the number shown. The span range below is found by searching for this
        // same string, so the formatted text and the search value must stay the same value.
        String cityName = String.valueOf(2348);
        String desc = String.format("为你匹配到了 %s 位同城异性对象", cityName);

        SpannableString spannableString = new SpannableString(desc);
        // indexOf returns the first match. The template has no digits, so the match is the
        // inserted number. With "2348", start is 7 (six characters and a space come before it) and
        // end is 11. If the value were missing from the text, start would be -1 and setSpan would
        // throw.
        int start = desc.indexOf(cityName);
        int end = start + cityName.length();
        // Set text size to 20dp for the numeric portion.
        // 将数字部分的字号设置为 20dp。
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Bold the numeric portion.
        // 加粗数字部分。
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        matchTipsLabel.setText(spannableString);
    }

    // Adds bottom margin to the protocol container when the device has a navigation bar,
    // preventing the text from being hidden behind it on edge-to-edge layouts.
    // 当设备有导航栏时，向协议容器添加底部边距，防止在边缘到边缘布局中被遮挡。
    private void adjustProtocolMargin() {
        if (ScreenUtils.hasNavigationBar(this)) {
            LinearLayout protocolContainer = findViewById(R.id.protocol_container_view);
            // The cast requires the parent of protocol_container_view to be a RelativeLayout; any
            // other parent throws ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) protocolContainer.getLayoutParams();
            // For example, a 126 px navigation bar on a density-3 screen gives 126 + 30 = 156 px
            // of bottom margin.
            lp.bottomMargin = ScreenUtils.getNavigationBarHeight(this) + DisplayUtils.dp2px(this, 10.0F);
            // requestLayout makes the new margin take effect on the next layout pass.
            protocolContainer.requestLayout();
        }
    }

    // Initializes the PAG background animation view.
    // The animation loops 10000 times and is zoomed to fill the view.
    // 初始化 PAG 背景动画视图。
    // 动画循环 10000 次并缩放以填满视图。
    private void initAnimation() {
        bgAnimView = findViewById(R.id.login_animation_bg_view);
        // Load the PAG animation from assets.
        // 从 assets 加载 PAG 动画。
        PAGFile pagFile = PAGFile.Load(getAssets(), "animations/login/login.pag");
        bgAnimView.setFile(pagFile);
        // Scale mode 3: zoom to fill the view.
        // 缩放模式 3：缩放以填满视图。
        bgAnimView.setScaleMode(3);
        // Loop 10000 times (effectively infinite).
        // 循环 10000 次（实际上无限循环）。
        bgAnimView.setRepeatCount(10000);
        // Start playback.
        // 开始播放。
        bgAnimView.play();
    }

    // Lazily creates the LoginHelper.
    // 懒初始化 LoginHelper。
    private LoginHelper getLoginHelper() {
        // Every later login click reuses this one instance, so the protocol callback set in
        // onCreate stays attached.
        if (loginHelper == null) {
            loginHelper = new LoginHelper(this);
        }
        return loginHelper;
    }

    // Initializes the carrier operator protocol callback that handles the
    // China Unicom (联通) and China Telecom (电信) agreement pages.
    // 初始化处理中国联通（联通）和中国电信（电信）协议页面的运营商协议回调。
    private void initProtocolCallback() {

        getLoginHelper().setProtocolCallback(new ProtocolCallback() {
            @Override
            public void onOperatorResult(boolean isSuccess, String operatorType) {
                // A failed lookup or an empty operator type leaves the protocol row exactly as the
                // layout defines it.
                if (!isSuccess || TextUtils.isEmpty(operatorType)) {
                    return;
                }
                String url = "";
                String name = "";
                LinearLayout telProtocolLayout = findViewById(R.id.tel_protocol_layout);
                TextView protocolConcatMark1 = findViewById(R.id.protocol_concat_mark_label1);
                TextView protocolConcatMark2 = findViewById(R.id.protocol_concat_mark_label2);
                TextView telProtocolBtn = findViewById(R.id.tel_protocol_btn);
                // Only CU and CT switch the operator row on. Any other type changes nothing.
                if (operatorType.equals("CU") || operatorType.equals("CT")) {
                    protocolConcatMark1.setText("、");
                    protocolConcatMark2.setVisibility(View.VISIBLE);
                    telProtocolBtn.setVisibility(View.VISIBLE);
                    telProtocolLayout.setVisibility(View.VISIBLE);
                    // China Unicom 联通 service terms
                    if (operatorType.equals("CU")) {
                        name = "联通统⼀认证服务条款";
                        url = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                    } else if (operatorType.equals("CT")) {
                        // China Telecom 电信 account service agreement
                        name = "天翼账号服务与隐私协议";
                        url = "https://ctaccount.21cn.com/agreementList.html?hidetop=true&appKey=";
                    }
                    telProtocolBtn.setText(name);

                    // These copies are needed because name and url are reassigned above, and a
                    // lambda can only capture effectively final locals.
                    String finalUrl = url;
                    String finalName = name;
                    telProtocolBtn.setOnClickListener(v -> {
                        openProtocolPage(finalName, finalUrl, v);
                    });
                }
            }

            // The view argument is not used. Title and url go straight to openWebPage.
            private void openProtocolPage(String title, String url, View view) {
                openWebPage(title, url);
            }
        });


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Calls the UpgradeManager each time the activity resumes.
    // 每次 Activity 恢复时调用 UpgradeManager。
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including returns from the gender, web and editor pages, not
        // only when the page is first shown.
        UpgradeManager.getInstance().check();
    }

    @Override
    public boolean isStatusBarTextDark() {
        return false;
    }

    // Consumes the back key: when the inline user login overlay is visible,
    // it is dismissed; otherwise nothing happens.
    // 消费返回键：当行内用户登录覆盖层显示时关闭覆盖层，
    // 否则不做任何操作。
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key never finishes this activity; at
        // most it closes the overlay.
        if (userLoginView != null) {
            hideUserLoginView();
        }
    }

    // Shows or hides the second/third login button containers based on how many
    // target social apps are installed. Also updates the icon drawable and label text.
    // 根据安装了多少个目标社交应用，显示或隐藏第二/第三个登录按钮容器。
    // 同时更新图标 drawable 和标签文本。
    private void updateLoginButtons() {
        // This method and onClick both branch in the same order: WeChat first, then QQ, then
        // phone. onClick rechecks install state instead of reading these labels, so keep the two
        // orders in step.
        boolean workInstalled = ThirdPartyAppChecker.isWechatInstalled(this);
        boolean qqInstalled = ThirdPartyAppChecker.isQqInstalled(this);
        if (workInstalled) {
            // Prefer WeChat as the first login button when it is installed.
            // 微信已安装时，优先选择其作为第一个登录按钮。
            firstLoginText.setText("微信登录");
            firstLoginImage.setBackgroundResource(R.drawable.login_wechat_white);
        } else if (qqInstalled) {
            // Fall back to QQ if WeChat is not installed.
            // 如果微信未安装，则回退到 QQ。
            firstLoginText.setText("QQ登录");
            firstLoginImage.setBackgroundResource(R.drawable.login_qq_white);
        } else {
            // No third-party apps installed: first button becomes mobile login.
            // 没有安装三方应用：第一个按钮变为手机登录。
            firstLoginText.setText("手机登录");
            firstLoginImage.setBackgroundResource(R.drawable.login_mobilephone_white);
        }

        // Show "手机登录" as the second option when at least one social app is available.
        // 当至少一个社交应用可用时，显示"手机登录"作为第二选项。
        if (workInstalled || qqInstalled) {
            secondLoginLabel.setText("手机登录");
            secondLoginImage.setBackgroundResource(R.drawable.login_mobilephone_white);
        }

        // Set QQ as the third option when QQ is installed.
        // 安装 QQ 时将其设为第三选项。
        if (qqInstalled) {
            thirdLoginLabel.setText("QQ登录");
            thirdLoginImage.setBackgroundResource(R.drawable.login_qq_white);
        }

        // If neither social app is installed, only the first (mobile) button is shown.
        // 两个社交应用都未安装时，只显示第一个（手机）按钮。
        if (!workInstalled && !qqInstalled) {
            // GONE rather than INVISIBLE, so the hidden rows take up no space.
            secondLoginContainer.setVisibility(View.GONE);
            thirdLoginContainer.setVisibility(View.GONE);
        } else if (workInstalled && qqInstalled) {
            // Both installed: show all three buttons (do nothing).
            // 两者都已安装：显示所有三个按钮（不做任何处理）。
        } else {
            // Exactly one installed: hide the third button.
            // 恰好一个已安装：隐藏第三个按钮。
            thirdLoginContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // The value is read from preferences on every click, so this field only mirrors the stored
        // flag. The stored default is true, so the dialog appears until the user accepts once.
        showProxyDialog = shouldShowProxyDialog();
        if (showProxyDialog) {
            // While a dialog is open, showPrivacyDialog returns at once, so further taps start
            // neither a second dialog nor a login.
            showPrivacyDialog(new QueryDialog.QueryDialogListener() {
                @Override
                public void onConfirm() {
                    // This re-enters with the same view after the accept handler has stored false.
                    // The second pass therefore skips the dialog and starts the login.
                    LoginActivity.this.onClick(v);
                }

                @Override
                public void onCancel() {

                }
            });
            // Declining stores true and does nothing else. The tap is dropped, and the next tap
            // asks again.
            return;
        }

        // Re-check installed app state inside each click to ensure current state.
        // 在每次点击中重新检查已安装应用状态以获取当前状态。
        boolean workInstalled = ThirdPartyAppChecker.isWechatInstalled(this);
        boolean qqInstalled = ThirdPartyAppChecker.isQqInstalled(this);

        // With only one social app installed the third row is GONE. third_login_view can therefore
        // only be tapped when both apps are installed, and it always means QQ.
        switch (v.getId()) {
            case R.id.first_login_btn:
                if (workInstalled) {
                    // WeChat is available, use it as first choice.
                    // 微信可用，将其作为第一选择。
                    loginWithWechat();
                } else if (qqInstalled) {
                    // Fall back to QQ if WeChat is unavailable.
                    // 微信不可用时回退到 QQ。
                    loginWithQq();
                } else {
                    // No social apps: start the mobile login.
                    // 没有社交应用：开始手机登录。
                    loginWithMobile();
                }
                break;
            case R.id.second_login_view:
                // When the first button is a social app: second button is always mobile login.
                // 当第一是社交应用时：第二个按钮始终是手机登录。
                loginWithMobile();
                break;
            case R.id.third_login_view:
                // Both social apps installed: second = mobile, third = QQ.
                // 两个社交应用都已安装：第二个 = 手机，第三个 = QQ。
                loginWithQq();
                break;
        }
    }

    // Shows or hides the full-screen "登录中..." loading indicator.
    // 显示或隐藏全屏"登录中..."加载指示器。
    private void showLoading(boolean show) {
        if (show) {
            // The spinner is attached to the activity AppContextHolder reports as current, not
            // necessarily this instance.
            UILoadingView.show(AppContextHolder.getCurrentActivity(), "登录中...");
        } else {
            UILoadingView.dismissLoading();
        }
    }

    // Shows or hides the loading with an optional timeout safety net.
    // After timeout fires, the loading is automatically dismissed to prevent
    // the user from being stuck on a perpetual spinner.
    // 显示或隐藏加载指示器，可选超时安全网。
    // 超时后，加载指示器自动关闭，防止用户停留在永久旋转的加载动画上。
    private void toggleLoadingTimeout(boolean show, int timeout) {
        if (show) {
            // timeout is in milliseconds. Zero or a negative value shows the spinner without a
            // timer; for example, 12 * 1000 posts the hide 12000 ms later.
            if (timeout > 0) {
                timeoutRunnable = () -> {
                    dismissLoadingTimeout();
                };
                // The runnable is posted on the main-thread handler, so dismissLoadingTimeout runs
                // on the UI thread.
                ThisApplication.getInstance().mainThreadHandler().postDelayed(timeoutRunnable, timeout);
            }
            UILoadingView.show(AppContextHolder.getCurrentActivity(), "登录中...");
        } else {
            // After the timer has fired the field is null and nothing is removed. An early hide
            // removes the pending runnable, so it cannot close a spinner shown later.
            if (timeoutRunnable != null) {
                ThisApplication.getInstance().mainThreadHandler().removeCallbacks(timeoutRunnable);
            }
            UILoadingView.dismissLoading();
        }
    }

    // Auto-dismiss the loading indicator if it is still active after the timeout.
    // 超时后如果加载指示器仍然活跃，自动关闭它。
    private void dismissLoadingTimeout() {
        // The isLoading check skips the dismiss when a callback has already hidden the spinner.
        if (UILoadingView.isLoading()) {
            UILoadingView.dismissLoading();
        }
        // Clearing the field stops a later hide from removing a runnable that has already run.
        timeoutRunnable = null;
    }

    // Triggers the WeChat login flow through LoginHelper, showing the loading indicator
    // with a 12-second safety timeout.
    // 通过 LoginHelper 触发微信登录流程，
    // 显示带有 12 秒安全超时的加载指示器。
    private void loginWithWechat() {
        EventReporter.report("login_page_wechat_click", null);
        // 12 * 1000 = 12000 ms. If no callback arrives within that time, the spinner closes on its
        // own.
        toggleLoadingTimeout(true, 12 * 1000);

        getLoginHelper().loginByType(LoginManager.LoginType.WX_LOGIN, new LoginHelper.LoginCallback() {
            @Override
            public void onLoginResult(boolean success, String nickname, String avatar) {
                // Cache the user info, navigate to gender selection, and clear the listener.
                // 缓存用户信息、导航到性别选择并清除监听器。
                handleLoginSuccess(success, nickname, avatar);
                // Report the login channel event for analytics.
                // 报告登录渠道事件以进行分析。
                reportLoginChannel();
                // Dismiss the loading and cancel the timeout.
                // 关闭加载指示器并取消超时。
                toggleLoadingTimeout(false, 0);
            }

            @Override
            public void onLoginError(int errorCode, String errorMsg) {
                // Dismiss the loading and cancel the timeout.
                // 关闭加载指示器并取消超时。
                toggleLoadingTimeout(false, 0);
            }

            @Override
            public void onNavigate(boolean needsUserInfo) {
                // Navigate to user edit if info is needed, otherwise directly to MainActivity.
                // 如果需要用户信息则导航到用户编辑，否则直接到 MainActivity。
                navigateAfterLogin(needsUserInfo);
            }
        });
    }

    // Triggers the QQ login flow through LoginHelper, showing the loading indicator.
    // 通过 LoginHelper 触发 QQ 登录流程，显示加载指示器。
    private void loginWithQq() {
        EventReporter.report("login_page_qq_click", null);
        // Unlike the WeChat flow there is no timer here; only onLoginResult or onLoginError closes
        // the spinner.
        showLoading(true);
        getLoginHelper().loginByType(LoginManager.LoginType.QQ_LOGIN, new LoginHelper.LoginCallback() {
            @Override
            public void onLoginResult(boolean success, String nickname, String avatar) {
                // Cache the user info, navigate, and clear the listener.
                // 缓存用户信息、导航并清除监听器。
                handleLoginSuccess(success, nickname, avatar);
                // Report the login channel event for analytics.
                // 报告登录渠道事件以进行分析。
                reportLoginChannel();
                // Hide the loading indicator.
                // 隐藏加载指示器。
                showLoading(false);
            }

            @Override
            public void onLoginError(int errorCode, String errorMsg) {
                // Dismiss the loading.
                // 关闭加载指示器。
                showLoading(false);
            }

            @Override
            public void onNavigate(boolean needsUserInfo) {
                // Navigate after successful sign-in.
                // 成功登录后导航。
                navigateAfterLogin(needsUserInfo);
            }
        });
    }

    // Triggers the mobile login flow through LoginHelper.
    // Shows the loading indicator; if the helper asks for manual login instead,
    // shows the inline UserLoginView overlay.
    // 通过 LoginHelper 触发手机登录流程。
    // 显示加载指示器；如果辅助工具要求改为手动登录，
    // 则显示行内 UserLoginView 覆盖层。
    private void loginWithMobile() {
        // There is no timer here either. onNeedAccountLogin hides this spinner before opening the
        // overlay, which has its own loading state.
        showLoading(true);
        getLoginHelper().loginByMobile(new LoginHelper.LoginCallback() {
            @Override
            public void onLoginResult(boolean success, String nickname, String avatar) {
                // Cache the user info, navigate, and clear the listener.
                // 缓存用户信息、导航并清除监听器。
                handleLoginSuccess(success, nickname, avatar);
                // Report the login channel event for analytics.
                // 报告登录渠道事件以进行分析。
                reportLoginChannel();
                // Hide the loading indicator.
                // 隐藏加载指示器。
                showLoading(false);
            }

            @Override
            public void onLoginError(int errorCode, String errorMsg) {
                showLoading(false);
            }

            @Override
            public void onNeedAccountLogin() {
                // Manual login is needed: dismiss the loading and show the inline login view.
                // 需要手动登录：关闭加载指示器并显示行内登录界面。
                showLoading(false);
                showUserLoginView();
            }

            @Override
            public void onNavigate(boolean needsUserInfo) {
                // Navigate after successful auto-login.
                // 成功自动登录后导航。
                navigateAfterLogin(needsUserInfo);
            }
        });
    }

    // Displays the inline account/password login overlay by adding it to the content container
    // with a slide-in animation. If already shown, this is a no-op.
    // 通过将行内账号/密码登录覆盖层添加到内容容器并播放滑入动画来显示它。
    // 如果已经显示，则不做任何操作。
    private void showUserLoginView() {
        // The guard allows at most one overlay. It also returns while a slide-out is still
        // running, because the field is cleared only when that animation ends.
        if (userLoginView != null) {
            return;
        }
        userLoginView = new UserLoginView(this);
        userLoginView.setWeakActivity(this);
        userLoginView.setCallback(new UserLoginView.Callback() {
            @Override
            public void onSubmit(String number, String password) {
                loginWithAccount(number, password);
            }

            @Override
            public void onClose() {
                hideUserLoginView();
            }
        });

        // The overlay is added last to the content frame, so it covers the whole login page.
        contentContainer.addView(userLoginView);

        // Slide-in animation from right to left.
        // 从右向左的滑入动画。
        TranslateAnimation animation = new TranslateAnimation(contentContainer.getWidth(), 0, 0, 0);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        userLoginView.startAnimation(animation);

    }

    // Hides the inline account/password login overlay with a slide-out animation.
    // After the animation completes, removes the view from the container.
    // 通过滑出动画隐藏行内账号/密码登录覆盖层。
    // 动画完成后，将视图从容器中移除。
    private void hideUserLoginView() {
        // There is nothing to hide before the container is bound or when no overlay is shown.
        if (contentContainer == null || userLoginView == null) {
            return;
        }
        TranslateAnimation animation = new TranslateAnimation(0, contentContainer.getWidth(), 0, 0);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal and clearing wait for the animation to end, so the view stays on screen
                // while sliding out. Until then userLoginView is still non-null.
                contentContainer.removeView(userLoginView);
                userLoginView = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        userLoginView.startAnimation(animation);
    }

    // Triggers the account login flow through LoginHelper, showing the loading indicator
    // on the UserLoginView while processing, then handles the result like the other flows.
    // 通过 LoginHelper 触发账号登录流程，在处理时
    // 在 UserLoginView 上显示加载指示器，然后与其他登录流程一样处理结果。
    private void loginWithAccount(String accountNumber, String accountPass) {
        // The overlay may already be closed when this runs, so every loading update checks for
        // null.
        if (userLoginView != null) {
            userLoginView.setLoading(true);
        }
        getLoginHelper().loginWithAccount(accountNumber, accountPass, new LoginHelper.LoginCallback() {
            @Override
            public void onLoginResult(boolean success, String nickname, String avatar) {
                // Cache the user info, navigate, and clear the listener.
                // 缓存用户信息、导航并清除监听器。
                handleLoginSuccess(success, nickname, avatar);
                // Report the login channel event for analytics.
                // 报告登录渠道事件以进行分析。
                reportLoginChannel();
                // The field is null if the user closed the overlay before the result arrived.
                if (null != userLoginView) {
                    userLoginView.setLoading(false);
                }
            }

            @Override
            public void onLoginError(int errorCode, String errorMsg) {
                if (null != userLoginView) {
                    userLoginView.setLoading(false);
                }
            }

            @Override
            public void onNavigate(boolean needsUserInfo) {
                // Navigate after successful account login.
                // 成功账号登录后导航。
                navigateAfterLogin(needsUserInfo);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 10000 matches the request code passed to the gender_select route in handleLoginSuccess.
        // resultCode and data are not checked, so the editor opens however that page returns.
        if (requestCode == 10000) {
            showUserEditActivity(AccountStore.getInstance().getNickName(), AccountStore.getInstance().getAvatarUrl());
            // This switches the report page type away from login_page once the editor has been
            // started.
            pageType = IGNORE_PAGE_TYPE;
        }
    }

    // On success, caches the user's nickname and avatar URL in AccountStore, opens the
    // gender selection page, and clears the UserManager listener; otherwise resets the helper.
    // Used by all login flows to perform common post-login actions.
    // 成功时在 AccountStore 中缓存用户的昵称和头像 URL，
    // 打开性别选择界面，并清除 UserManager 监听器；否则重置辅助工具。
    // 所有登录流程都使用此方法执行常见的登录后操作。
    private void handleLoginSuccess(boolean success, String nickname, String account) {
        if (success) {
            // The nickname and the third argument are cached so onActivityResult can pass them to
            // the editor after gender_select returns. The third parameter is stored as the avatar
            // URL.
            AccountStore.getInstance().setNickName(nickname);
            AccountStore.getInstance().setAvatarUrl(account);

            // 打开性别选择界面
            DMRouter.getInstance().build("gender_select")
                    .withActivity(this)
                    .withRequestCode(10000)
                    .jump();

            // Clear the UserManager listener.
            // 清除 UserManager 监听器。
            UserManager.getInstance().setListener((UserManager.UserChangeListener) null);

        } else {
            // On failure the helper is reset and no page opens. The caller closes the spinner
            // right after this returns.
            getLoginHelper().reset();
        }
    }

    public void showUserEditActivity(String nickname, String avatar) {
        Intent intent = new Intent(LoginActivity.this, UserInfoEditActivity.class);
        // Extras are added only when non-empty, so the editor finds them absent rather than empty.
        if (!Strings.isNullOrEmpty(nickname)) {
            intent.putExtra("authNickName", nickname);
        }
        if (!Strings.isNullOrEmpty(avatar)) {
            intent.putExtra("authAvatarUrl", avatar);
        }
        startActivity(intent);
    }

    // Stores the login channel in dataList for reporting.
    // 将登录渠道存入 dataList 以便上报。
    private void reportLoginChannel() {
        // This also runs after failed logins and reads whatever channel UserManager currently
        // holds. The value is sent one higher: channel 0 is reported as "1".
        int loginChannel = UserManager.getInstance().userInfo.loginType;
        // Arrays.asList returns a fixed-size list, so dataList cannot later be grown with add.
        dataList = Arrays.asList(new ReportEventBuilder.ReportParam("login_channel",
                String.valueOf(loginChannel + 1)));
    }

    // Routes the user to the appropriate next screen after login:
    // user info editor (if needed) or the main activity.
    // 登录后将用户路由到适当的下一个屏幕：
    // 用户信息编辑器（如需要）或主 Activity。
    private void navigateAfterLogin(boolean needsUserInfo) {
        if (needsUserInfo) {
            // User needs to complete their profile first.
            // 用户需要先完成个人资料。
            openUserEdit();
        } else {
            // Profile is complete, go directly to the main screen.
            // 资料已完整，直接进入主屏幕。
            openMain();
        }
    }

    // Starts the user info editor activity and finishes the login activity.
    // 启动用户信息编辑器 Activity 并结束登录 Activity。
    private void openUserEdit() {
        Intent intent = new Intent(this, UserInfoEditActivity.class);
        startActivity(intent);
        // finish removes this page from the back stack, so pressing back in the next screen does
        // not return here.
        finish();
    }

    // Starts the MainActivity and finishes the login activity.
    // 启动 MainActivity 并结束登录 Activity。
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    // Reads the stored preference indicating whether the privacy dialog
    // should still be shown. Defaults to true (show dialog) if not stored.
    // 读取存储的偏好设置，指示是否仍需显示隐私弹窗。
    // 如果未存储，默认为 true（显示弹窗）。
    private boolean shouldShowProxyDialog() {

        SharedPreferences prefs = PrefsManager.getInstance().getPrefs();
        // A missing key counts as true, so a fresh install shows the dialog before the first
        // login.
        return prefs.getBoolean(SHOW_DIALOG_PROXY, true);
    }

    // Persists the user's privacy policy consent decision to SharedPreferences.
    // 将用户的隐私政策同意决定持久化到 SharedPreferences。
    private void saveProxyDialogPref(boolean enabled) {

        SharedPreferences prefs = PrefsManager.getInstance().getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_DIALOG_PROXY, enabled);
        // commit writes synchronously before returning; its boolean result is not read.
        editor.commit();
    }

    // Shows the privacy policy confirmation dialog. On confirmation, persists the
    // acceptance decision, reports analytics, and invokes the callback's onConfirm.
    // On cancellation, records the refusal. Prevents multiple simultaneous dialogs.
    // 显示隐私政策确认弹窗。确认后，持久化同意决定、
    // 报告分析数据，并调用回调的 onConfirm。
    // 取消后，记录拒绝。防止多次同时弹出弹窗。
    private void showPrivacyDialog(QueryDialog.QueryDialogListener callback) {
        // A request made while a dialog is open is dropped together with its callback.
        if (dialogShowing) {
            return;
        }
        // Report the dialog shown event.
        // 报告弹窗显示事件。
        EventReporter.report("privacy_dialog_prompt", null);
        // Display the privacy dialog with the app name.
        // 显示带有应用名称的隐私弹窗。
        AgreementSpans.showAgreementDialog(this, getString(R.string.app_name), new QueryDialog.QueryDialogListener() {
            @Override
            public void onConfirm() {
                // User accepted the privacy policy; mark as accepted and persist.
                // 用户接受隐私政策；标记为已接受并持久化。
                showProxyDialog = false;
                // The flag is stored before callback.onConfirm, so the re-entered onClick reads
                // false and does not prompt again.
                saveProxyDialogPref(showProxyDialog);
                dialogShowing = false;
                // Report acceptance event.
                // 报告接受事件。
                EventReporter.report("privacy_dialog_accept", null);
                // Forward to the original callback (e.g., retry the login).
                // 转发给原始回调（例如重试登录）。
                if (callback != null) {
                    callback.onConfirm();
                }
            }

            @Override
            public void onCancel() {
                // User declined the privacy policy; persist the refusal.
                // 用户拒绝隐私政策；持久化拒绝。
                showProxyDialog = true;
                // Storing true keeps the dialog on the next tap. Nothing is forwarded to the
                // callback.
                saveProxyDialogPref(showProxyDialog);
                dialogShowing = false;
                // Report refusal event.
                // 报告拒绝事件。
                EventReporter.report("privacy_dialog_deny", null);
            }
        });
        // The flag is set after the dialog is requested, and both handlers above reset it to false
        // whichever choice is made.
        dialogShowing = true;
    }


    // Starts an in-app WebViewActivity to display the given URL with the specified title.
    // 启动应用内 WebViewActivity，以显示指定 URL 和标题。
    private void openWebPage(String title, String url) {
        try {
            // Any exception while building or starting the intent is printed and not rethrown, so
            // a link tap does not end the login page.
            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Shows the instruction bubble for the last-used login method (stored in SharedPreferences).
    // Case 0/3: second position; Case 1: third position; Case 2: first position.
    // 显示上次使用的登录方式引导气泡（存储在 SharedPreferences 中）。
    // Case 0/3: 第二个位置；Case 1: 第三个位置；Case 2: 第一个位置。
    private void selectLoginInstruction() {
        // The default -1 matches no case, so no bubble shows. Any value outside 0 to 3 is ignored
        // the same way.
        int method = PrefsManager.getInstance().getPrefs().getInt(LOGIN_METHOD, -1);
        switch (method) {
            case 0:
            case 3:
                showSecondInstruction();
                break;
            case 1:
                showThirdInstruction();
                break;
            case 2:
                showFirstInstruction();
                break;
            default:
                break;
        }
    }

    // Convenience method to show a LinearLayout by its resource ID.
    // 通过资源 ID 显示 LinearLayout 的便捷方法。
    private void showLayoutById(@IdRes int resId) {
        // findViewById assigns to a LinearLayout here, so the id must name a LinearLayout or the
        // assignment throws ClassCastException.
        LinearLayout layout = findViewById(resId);
        layout.setVisibility(View.VISIBLE);
    }

    // Shows the instruction bubble for the first login button position.
    // 显示第一个登录按钮位置的引导气泡。
    private void showFirstInstruction() {
        showLayoutById(R.id.first_login_instruction_layout);
        // The first bubble uses the downward triangle and becomes visible through its wrapper
        // layout. The other bubbles use triangle_up and set their own visibility.
        LoginInstructionView instructionView = findViewById(R.id.first_login_instruction);
        instructionView.findViewById(R.id.triangle_bottom).setVisibility(View.VISIBLE);
        View bubbleView = instructionView.findViewById(R.id.login_hint);
        applyRoundCorner(bubbleView);
    }

    // Shows the instruction bubble for the second login button position.
    // If neither WeChat nor QQ is installed, falls back to showing the first instruction.
    // 显示第二个登录按钮位置的引导气泡。
    // 如果未安装微信或 QQ，则回退到显示第一个引导。
    private void showSecondInstruction() {
        boolean workInstalled = ThirdPartyAppChecker.isWechatInstalled(this);
        boolean qqInstalled = ThirdPartyAppChecker.isQqInstalled(this);
        // With neither app installed the second row is GONE, so the bubble goes to the first
        // position instead.
        if (!workInstalled && !qqInstalled) {
            showFirstInstruction();
            return;
        }
        showInstructionById(R.id.second_login_instruction);
    }

    // Shows the instruction bubble for the third login button position.
    // Only shown when QQ is installed; if WeChat is not installed,
    // falls back to showing the first instruction.
    // 显示第三个登录按钮位置的引导气泡。
    // 仅在安装 QQ 时显示；如果微信未安装，
    // 则回退到显示第一个引导。
    private void showThirdInstruction() {
        boolean wechatInstalled = ThirdPartyAppChecker.isWechatInstalled(this);
        boolean qqInstalled = ThirdPartyAppChecker.isQqInstalled(this);
        // With both apps installed the third row shows QQ. With only QQ installed, QQ is the first
        // button. Without QQ the third row is hidden and no bubble is shown.
        if (wechatInstalled && qqInstalled) {
            showInstructionById(R.id.third_login_instruction);
        } else if (qqInstalled) {
            showFirstInstruction();
        }
    }

    // Shows an instruction bubble view and makes the up-pointing triangle visible.
    // Applies a rounded corner to the hint label.
    // 显示引导气泡视图，并使向上的三角形可见。
    // 为提示标签应用圆角。
    private void showInstructionById(int resId) {
        LoginInstructionView instructionView = findViewById(resId);
        instructionView.setVisibility(View.VISIBLE);
        // Only triangle_up is switched on here; triangle_bottom keeps the visibility set in the
        // layout.
        instructionView.findViewById(R.id.triangle_up).setVisibility(View.VISIBLE);
        View bubbleView = instructionView.findViewById(R.id.login_hint);
        applyRoundCorner(bubbleView);
    }

    // Applies a rounded corner background to the given view.
    // 将圆角背景应用到指定视图。
    private void applyRoundCorner(View view) {
        CornerBackground
                .create(R.color.button_main_normal_start_color, new float[]{6.0F})
                .applyTo(view);
    }
}
