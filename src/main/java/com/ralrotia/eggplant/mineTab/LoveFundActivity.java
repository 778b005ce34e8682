/*
 * Web page activity, built on WebBrowserActivity, that reports visit analytics and reacts to two
 * bus events. onStart stamps startTime, reads the "to" extra into targetType and, for
 * WebPageType.LOVE_FUND, reports a load event. onStop reports the matching exit event with the
 * time since that start. observeEvents, run once from onCreate, starts registration when
 * event_get_wx_js_code carries "true". When event_do_face_check carries "true", it runs
 * startFaceCheck and hands the outcome to JsApiHandler.faceCheckCallback. Most of the other
 * overrides only call super.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ralrotia.cloudface.CloudFaceOptions;
import com.ralrotia.cloudface.CloudFaceVerifier;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.debug.DebugTools;
import com.ralrotia.webbridge.JsApiHandler;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.helper.FaceVerifyHelper;
import com.ralrotia.eggplant.room.helper.RoomEntryChecker;
import com.ralrotia.eggplant.userRegister.auth.UserRegisterManager;
import com.ralrotia.eggplant.utils.CloudFaceConfig;
import com.ralrotia.eggplant.utils.WebPageType;
import com.ralrotia.report.EventReporter;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

public class LoveFundActivity extends WebBrowserActivity {

    /**
     * Also set in onCreate, but onStart overwrites it before any exit can be reported.
     */
    private long startTime = 0;
    private Intent intent;
    /**
     * Stays 0 until onStart reads the intent, and reportPageExit relies on that value.
     */
    private int targetType;
    private UserRegisterManager userRegisterHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets script on the page open new windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        startTime = System.currentTimeMillis();
        // Observers are registered with this activity as their lifecycle owner.
        observeEvents();
    }

    private void reportPageLoaded() {
        intent = getIntent();
        // Defaults to 0 when the intent has no "to" extra.
        targetType = intent.getIntExtra("to", 0);
        if (targetType == WebPageType.LOVE_FUND) {
            Map<String, String> params = new HashMap<>();
            // captainFlag is checked before gender: a user with captainFlag 1 is tagged captain
            // whatever their gender, and a user matching neither check is reported with no
            // page_name.
            if (UserManager.getInstance().userInfo.captainFlag == 1) {
                params.put("page_name", "captain");
            } else if (UserManager.getInstance().userInfo.gender == 1) {
                params.put("page_name", "woman");
            }
            EventReporter.report("lovefund_page_loaded", params);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
        reportPageLoaded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void reportPageExit() {
        // Same page_name rule as the load event, so load and exit events carry matching tags.
        if (targetType == WebPageType.LOVE_FUND) {
            Map<String, String> params = new HashMap<>();
            if (UserManager.getInstance().userInfo.captainFlag == 1) {
                params.put("page_name", "captain");
            } else if (UserManager.getInstance().userInfo.gender == 1) {
                params.put("page_name", "woman");
            }
            // Measured from the latest start, so each stop reports only the current visit.
            params.put("duration", "" + (System.currentTimeMillis() - startTime));
            EventReporter.report("lovefund_page_exit", params);
        }
    }

    private void startRegistration() {
        // A new manager is made on each request, and it is started on AppContextHolder's current
        // activity, not necessarily this one.
        userRegisterHelper = new UserRegisterManager();
        userRegisterHelper.start(AppContextHolder.getCurrentActivity(), true);
    }

    private void observeEvents() {
        LiveEventBus.get("event_get_wx_js_code", String.class).observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                onResult((String) o);
            }

            public void onResult(@Nullable String value) {
                // Only the exact string "true" starts registration; any other value is ignored.
                if (value.equals("true")) {
                    startRegistration();
                }
            }

        });
        LiveEventBus.get("event_do_face_check", String.class).observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                onResult((String) o);
            }

            public void onResult(@Nullable String value) {
                if (value.equals("true")) {
                    // The verdict goes to JsApiHandler's static faceCheckCallback; if none is set
                    // at that moment, the result is dropped.
                    startFaceCheck(LoveFundActivity.this, UserManager.getInstance().userInfo, new RoomEntryChecker.ConfirmCallback() {
                        @Override
                        public void onResult(boolean confirmed) {
                            if (JsApiHandler.faceCheckCallback != null) {
                                JsApiHandler.faceCheckCallback.onResult(confirmed);
                            }
                        }
                    });
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startFaceCheck(Activity activity, UserInfo userInfo, RoomEntryChecker.ConfirmCallback callback) {
        // The debug switch skips the face check and reports success directly
        if (!DebugTools.getInstance().skipFaceCheck) {
            // Verification starts in onRefreshed whatever the value of success.
            UserManager.getInstance().refresh(new UserManager.RefreshCallback() {
                @Override
                public void onRefreshed(boolean success) {
                    CloudFaceVerifier.with(activity)
                            .setOptions(new CloudFaceOptions(CloudFaceConfig.getAppId(), CloudFaceConfig.getLicense(), String.valueOf(userInfo.userId), false))
                            .setCallback(new CloudFaceVerifier.VerifyCallback() {
                                @Override
                                public void onRequestFaceId(CloudFaceVerifier.FaceIdReceiver receiver, String id, String name) {
                                    // The face id lookup is handed to FaceVerifyHelper together
                                    // with the receiver that takes the answer.
                                    FaceVerifyHelper.requestFaceId(receiver, id, name);
                                }

                                @Override
                                public void onResult(int code, String id, String name) {
                                    // Every result goes to FaceVerifyHelper first.
                                    FaceVerifyHelper.handleResult(code, id, name);
                                    if (callback != null) {
                                        // Only code 1 counts as confirmed; every other code
                                        // reports false.
                                        callback.onResult(code == 1);
                                    }
                                }
                            })
                            .start();
                }
            });
        } else {
            // The skip path still respects a null callback.
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    @Override
    protected void onStop() {
        // The exit is reported on every stop, so backgrounding and then returning gives one exit
        // event and a fresh load event each time, each exit timed from the latest onStart.
        reportPageExit();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void registerJSAPIPlugin() {
        super.registerJSAPIPlugin();
    }

    @Override
    public void addWebViewCookie() {
        super.addWebViewCookie();
    }

    @Override
    protected void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }

    @Override
    protected boolean shouldOverrideLoading(WebView webView, String urlString) {
        // Returns the parent's intercept decision unchanged.
        boolean isInterceptor = super.shouldOverrideLoading(webView, urlString);
        return isInterceptor;
    }

    @Override
    public boolean useNoTitleActionBar() {
        return super.useNoTitleActionBar();
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

}
