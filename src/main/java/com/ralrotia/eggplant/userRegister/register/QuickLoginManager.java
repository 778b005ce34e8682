/*
 * Wraps the JVerification one-click login SDK behind init, preLogin and loginAuth. Each of these
 * takes the Activity on top of ActivityStackManager, passes it to the SDK and reports only through
 * callbacks or logs. init clears an SDK field on vivo devices and then reports success only when
 * the SDK both initializes and says verification is available. loginAuth installs a custom
 * dialog-style auth page sized from the screen width, then starts authorization. It turns SDK
 * result codes and page events into results of 0, -1 or the raw code for the LoginResultListener.
 */
package com.ralrotia.eggplant.userRegister.register;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.api.VerifySDK;

import com.common.utils.text.StringUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.commonutils.ActivityStackManager;
import com.ralrotia.commonutils.log.LogUtil;
import com.ralrotia.ui.base.DensityUtils;

import java.lang.reflect.Field;

/**
 * 一键登录管理器
 * <p>
 * 封装极光 SDK 的一键登录核心功能。
 */
public class QuickLoginManager {

    /**
     * 登录结果回调
     */
    public interface LoginResultListener {
        /**
         * On success, code is 0, token is the login token and accessCode is the SDK's extra
         * string. Otherwise code is -1 or the SDK's own code, and both strings are empty.
         */
        void onResult(int code, String token, String accessCode);

        void onCancel();
    }

    public interface InitCallback {
        /**
         * false covers both a failed init and an init where verification is not available.
         */
        void onInitResult(boolean success);
    }


    public void init(final InitCallback callback) {
        // With a null callback the method returns at once, so the SDK is never initialized.
        if (callback == null) return;
        // The vivo field is changed before JVerificationInterface.init is called.
        disableWifiSwitchOnVivo();
        final Activity activity = ActivityStackManager.getCurrentActivity();
        JVerificationInterface.setDebugMode(true);
        JVerificationInterface.init(activity, new RequestCallback() {
            @Override
            public void onResult(int i, Object obj) {
                // The result object is treated as a message string, which is used only in the
                // failure log.
                String str = (String) obj;
                handleInitResult(i, str);
            }

            public void handleInitResult(int i, String str) {
                // Only code 8000 counts as a successful init, and the result is true only if
                // checkVerifyEnable also passes for the same activity.
                if (i == 8000) {
                    if (JVerificationInterface.checkVerifyEnable(activity)) {
                        callback.onInitResult(true);
                    } else {
                        callback.onInitResult(false);
                        LogUtil.info("QuickLoginManager", "JVerificationInterface checkVerifyEnable enabled Failed");
                    }
                } else {
                    callback.onInitResult(false);
                    LogUtil.info("QuickLoginManager", "JVerificationInterface init Failed: " + str + "(" + i + ")");
                }
            }
        });
    }

    /**
     * vivo 机型上通过反射关闭 SDK 内部的 controlWifiSwitch 开关。
     */
    private void disableWifiSwitchOnVivo() {
        // An empty manufacturer skips the change. The value is lowercased first, so VIVO or Vivo
        // also match.
        if (StringUtils.isEmpty(Build.MANUFACTURER)) return;
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.equals("vivo")) {
            try {
                Object object = VerifySDK.getInstance();
                // The field is reached by reflection and made accessible. Any Throwable, such as
                // NoSuchFieldException, is printed and swallowed, so init still goes ahead.
                Class<?> clazz = Class.forName("cn.jiguang.verifysdk.api.VerifySDK");
                Field controlWifiSwitch = clazz.getDeclaredField("controlWifiSwitch");
                controlWifiSwitch.setAccessible(true);
                controlWifiSwitch.set(object, false);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void preLogin() {
        // Waits up to 5000 ms. Only code 7000 is logged as success, and the outcome is never
        // reported to a caller.
        JVerificationInterface.preLogin(ActivityStackManager.getCurrentActivity(), 5000, new PreLoginListener() {
            @Override
            public void onResult(int code, String message) {
                if (code == 7000) {
                    LogUtil.info("QuickLoginManager", "JVerificationInterface preLogin success" + message);
                } else {
                    LogUtil.info("QuickLoginManager", "JVerificationInterface preLogin failed" + message);
                }
            }
        });
    }

    /**
     * 拉起一键登录授权页
     *
     * @param listener 登录结果回调(成功返回 loginToken，失败返回错误码)
     */
    public void loginAuth(final LoginResultListener listener) {

        if (listener == null) return;
        Activity activity = ActivityStackManager.getCurrentActivity();

        // A new config is built on each call, so the dialog width follows the current activity's
        // screen.
        JVerificationInterface.setCustomUIWithConfig(buildUiConfig(), null);

        LoginSettings settings = new LoginSettings();
        settings.setAutoFinish(true);
        settings.setTimeout(10000);
        settings.setAuthPageEventListener(new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String msg) {
                // Page event 1 is reported as a -1 failure and event 2 as a cancel; other events
                // are ignored. These calls are made directly, not posted to the main thread.
                if (cmd == 1) {
                    listener.onResult(-1, "", "");
                } else if (cmd == 2) {
                    listener.onCancel();
                }
            }
        });

        JVerificationInterface.loginAuth(activity, settings, new VerifyListener() {
            @Override
            public void onResult(final int code, final String token, final String extra) {
                LogUtil.debug("QuickLoginManager", "loginAuth: code=" + code);
                // VerifyListener results are moved to the main thread through ThreadUtils before
                // the listener is called.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 6000 becomes 0 with the token and extra. Code 6002 becomes -1, the
                        // same as page event 1. Any other code, for example 6001, is passed on
                        // unchanged with empty strings.
                        if (code == 6000) {
                            listener.onResult(0, token, extra);
                        } else if (code == 6002) {
                            listener.onResult(-1, "", "");
                        } else {
                            listener.onResult(code, "", "");
                        }
                    }
                });
            }
        });
    }

    /**
     * 构建授权页自定义 UI 配置
     *
     * @return 授权页自定义 UI 配置
     */
    private JVerifyUIConfig buildUiConfig() {
        Activity activity = ActivityStackManager.getCurrentActivity();
        // The pixel width is turned into dp before 60 is subtracted. For example, 1080 px at
        // density 3.0 gives 360, so the dialog is 300 wide and 274 high.
        int screenWidth = pxToDp(activity, getScreenWidth(activity));

        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder();

        // 设置弹窗模式授权页的宽高
        builder.setDialogTheme(screenWidth - 60, 274, 0, 0, false);



        // 隐藏 Logo
        builder.setLogoHidden(true);

        // 手机号码位置：Y 轴偏移
        builder.setNumFieldOffsetY(48);

        // 手机号码字体颜色
        builder.setNumberColor(0xFF000000);

        // 手机号码字号
        builder.setNumberSize(24);

        // 认证品牌位置：Y 轴偏移
        builder.setSloganOffsetY(84);

        // 认证品牌字体颜色
        builder.setSloganTextColor(0x70000000);

        // 认证品牌字体大小
        builder.setSloganTextSize(12);

        // 设置复选框选中时图标
        builder.setCheckedImgPath("quick_login_chosen");

        // 设置复选框未选中时图标
        builder.setUncheckedImgPath("quick_login_unchosen");

        // 手机号文字颜色
        builder.setNumberColor(0xff222328);

        // 登录按钮：背景图
        builder.setLogBtnImgPath("quick_login_btn");

        // 登录按钮：文字
        builder.setLogBtnText("一键登录");

        // 登录按钮：高度
        builder.setLogBtnHeight(56);

        // 登录按钮：宽度
        builder.setLogBtnWidth(248);

        // 登录按钮：Y 轴偏移
        builder.setLogBtnOffsetY(118);

        // 登录按钮字号
        builder.setLogBtnTextSize(16);

        // 隐私条款：勾选状态
        builder.setPrivacyState(true);

        // 隐私条款：文字颜色
        builder.setAppPrivacyColor(0x70000000, 0xff8998ff);

        // 隐私条款：固定内容
        builder.setPrivacyText("登录即同意《", "", "", "》并授权欢遇获取本机号码");

        // 隐私条款：隐藏勾选框
        builder.setPrivacyCheckboxHidden(true);

        // 隐私条款：文字居中
        builder.setPrivacyTextCenterGravity(true);
        // 隐私条款：Y 轴偏移
        builder.setPrivacyOffsetY(32);
        // 隐私条款 文字宽度
        builder.setPrivacyTextWidth(248);

        builder.setPrivacyTextSize(10);

        // 自定义顶部布局
        LinearLayout inputLayout = new LinearLayout(activity);
        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin goes through dp2px because LayoutParams margins are in pixels.
        inputParams.setMargins(0, DensityUtils.dp2px(activity, 20), 0, 0);
        inputParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        inputParams.addRule(14, -1);
        inputParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        inputLayout.setLayoutParams(inputParams);
        // The second argument here is false, while the close button below passes true.
        builder.addCustomView(inputLayout, false, null);

        // 自定义关闭按钮
        ImageView btnClose = new ImageView(activity);
        // These 30 by 30 sizes are raw pixels, unlike the margins, which go through dp2px.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(30, 30);
        closeParams.setMargins(0, DensityUtils.dp2px(activity, 20), DensityUtils.dp2px(activity, 20), 0);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        btnClose.setLayoutParams(closeParams);
        btnClose.setImageResource(R.drawable.close_gray);
        builder.addCustomView(btnClose, true, null);

        return builder.build();
    }

    /**
     * px → dp 转换
     */
    private int pxToDp(Context context, int px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value instead of truncating. For
        // example, 1081 px at density 3.0 gives 360.33 + 0.5, which becomes 360.
        return (int) (px / scale + 0.5f);
    }

    /**
     * 获取屏幕宽度
     */
    private int getScreenWidth(Activity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // getSize writes the display's width and height in pixels into point, and only x is
        // returned.
        defaultDisplay.getSize(point);
        return point.x;
    }

}
