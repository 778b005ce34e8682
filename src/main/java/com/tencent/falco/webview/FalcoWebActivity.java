/*
 * Hosts a web page inside a FalcoWebContainer and acts as that container's parent proxy. onCreate
 * reads the URL and view options from the intent and URL query, then inflates the layout and
 * starts the container, so the fields that createWebConfig reads are already set. onStart and
 * onStop send a visibilitychange event to the page with state "1" or "0". onDestroy stops the
 * container before the activity is torn down.
 */
package com.tencent.falco.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.base.WebTitleConfig;
import com.tencent.falco.webview.component.FalcoWebErrorView;
import com.tencent.falco.webview.component.FalcoWebLoadingView;
import com.tencent.falco.webview.component.FalcoWebTitleView;
import com.tencent.okweb.framework.config.WebConfig;
import com.tencent.okweb.framework.core.ui.IWebParentProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class FalcoWebActivity extends FragmentActivity implements IWebParentProxy {
    /**
     * The four keys below are the intent extras that initData reads.
     */
    public static final String KEY_URL_STR = "url";
    public static final String KEY_LOADING_VIEW_INT = "loadingView";
    public static final String KEY_ERROR_VIEW_INT = "errorView";
    public static final String KEY_TITLE_CONFIG_TITLE_CONFIG = "titleConfig";

    private final Logger logger = LoggerFactory.getLogger("FalcoWebActivity");
    private String mUrl;
    private int loadingView;
    private int errorView;

    /**
     * Set from the loadingControl query parameter and passed to setHideLoadingByWeb in
     * createWebConfig.
     */
    private boolean hideLoading = false;
    /**
     * Default title configuration, replaced only when the intent carries a non-null parcelable
     * under KEY_TITLE_CONFIG_TITLE_CONFIG.
     */
    private WebTitleConfig webTitleConfig = new WebTitleConfig.Builder()
            .setBackgroundColorId(Color.BLACK)
            .setMainTitleId(R.id.main_title)
            .setSubTitleId(R.id.sub_title)
            .setTitleLayoutId(R.layout.normal_title_layout)
            .setLeftAreaId(R.id.left_text_arrow_view)
            .setLeftImageId(R.id.left_image)
            .setLeftTextId(R.id.left_text)
            .setRightImageId(R.id.right_image)
            .setRightTextId(R.id.right_text)
            .build();
    /**
     * Both title flags come from URL query parameters and are read only by createWebConfig.
     */
    private boolean needTitle = false;
    private boolean titleTransParent = false;


    private IWebViewService.IWebContainer mWebContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero for both animation resources turns off the transition animation when this screen
        // opens.
        overridePendingTransition(0, 0);
        // Must come before the container starts, because the URL and the flags used by
        // createWebConfig are filled in here.
        initData(this.getIntent());
        // The window resizes when the soft keyboard appears, and the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_falcoweb);
        getWindow().setBackgroundDrawable(null);
        // findViewById works only after setContentView, so the container is created after the
        // layout is inflated.
        mWebContainer = new FalcoWebContainer((ViewGroup) findViewById(R.id.container));
        // If the shared web setup has not finished, start queues this container and loadUrl keeps
        // the URL as pending; both are replayed later by FalcoWebContainer.setInited.
        mWebContainer.start(mUrl, this);
        mWebContainer.loadUrl(mUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends {"state":"1"} to the page. callJs does nothing if the page has not registered a
        // callback for visibilitychange.
        Map<String, Object> data = new HashMap<>();
        data.put("state", "1");
        mWebContainer.callJs("visibilitychange", toJsonObject(data));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Counterpart of onStart: state "0" tells the page it is no longer visible.
        Map<String, Object> data = new HashMap<>();
        data.put("state", "0");
        mWebContainer.callJs("visibilitychange", toJsonObject(data));
    }

    @Override
    public void closeCurrentPage() {
        finish();
    }

    @Override
    public FragmentManager getV4FragmentManager() {
        return getSupportFragmentManager();
    }

    @Override
    public android.app.FragmentManager getNormalFragmentManager() {
        return getFragmentManager();
    }

    @Override
    public WebConfig createWebConfig() {
        // When the title is transparent it is placed in the web container so it overlays the page;
        // otherwise it goes into component_container.
        ViewGroup componentContainer = findViewById(R.id.component_container);
        ViewGroup container = findViewById(R.id.container);
        WebConfig.Builder builder = new WebConfig.Builder()
                .setNeedHardwareAcceleration(true)
                .setHideLoadingByWeb(hideLoading)
                .setForbidGoBack(false)
                .setNeedLoading(true)
                .setNeedErrorView(true)
                .setUrlIsSafe(true)
                .setCustomLoadingView(new FalcoWebLoadingView(this.loadingView, container))
                .setCustomErrorView(new FalcoWebErrorView(this.errorView, container))
                .setWebViewTransParent(true);
        if (needTitle) {
            // Example: a URL ending in ?needTitle=1&titleTransParent=1 puts a transparent title
            // into the web container; with needTitle=1 alone it goes into component_container.
            builder.setTitle(new FalcoWebTitleView(webTitleConfig, titleTransParent ? container : componentContainer, titleTransParent));
        }
        return builder.build();
    }

    private void initData(Intent intent) {
        if (intent != null) {
            mUrl = intent.getStringExtra(FalcoWebActivity.KEY_URL_STR);
            // Without a URL the method returns early, so loadingView and errorView stay 0, both
            // query flags stay false, and the default title configuration is kept.
            if (mUrl == null) {
                logger.error("url not set");
                return;
            }
            urlRelatedSetting(Uri.parse(mUrl));
            // The two layout extras fall back to the built-in loading and error layouts when they
            // are absent.
            this.loadingView = intent.getIntExtra(FalcoWebActivity.KEY_LOADING_VIEW_INT, R.layout.layout_web_view_loading_on);
            this.errorView = intent.getIntExtra(FalcoWebActivity.KEY_ERROR_VIEW_INT, R.layout.layout_web_view_loading_error);
            WebTitleConfig tConfig = intent.getParcelableExtra(FalcoWebActivity.KEY_TITLE_CONFIG_TITLE_CONFIG);
            if (tConfig != null) {
                this.webTitleConfig = tConfig;
            }
        }
    }

    private void urlRelatedSetting(Uri uri) {
        getHideLoading(uri);
        getTitleSetting(uri);
    }

    private static final String LOADING_CONTROL = "loadingControl";

    private void getHideLoading(Uri uri) {
        // 从URL中免过loading的逻辑
        String loadingControl = uri.getQueryParameter(LOADING_CONTROL);
        // Only the value "1" enables this. A missing parameter gives null, and
        // equalsIgnoreCase(null) returns false.
        hideLoading = "1".equalsIgnoreCase(loadingControl);
    }

    private static final String NEED_TITLE = "needTitle";
    private static final String TITLE_TRANSPARENT = "titleTransParent";

    private void getTitleSetting(Uri uri) {
        String needTitle = uri.getQueryParameter(NEED_TITLE);
        // Same rule as loadingControl: anything other than "1", including absence, leaves the flag
        // false.
        this.needTitle = "1".equalsIgnoreCase(needTitle);
        String titleTransParent = uri.getQueryParameter(TITLE_TRANSPARENT);
        this.titleTransParent = "1".equalsIgnoreCase(titleTransParent);
    }

    /**
     * Copies each map entry into a JSONObject. If a put fails, the error is logged and the object
     * is returned with the entries added before the failure.
     */
    private JSONObject toJsonObject(Map<String, Object> map) {

        JSONObject object = new JSONObject();
        try {

            Set<Map.Entry<String, Object>> entrys = map.entrySet();
            for (Map.Entry<String, Object> entry : entrys) {
                object.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            logger.error("toJsonObject Exception", e);
        }
        return object;
    }

    @Override
    protected void onDestroy() {
        // Stopping before super.onDestroy destroys the web client and removes any queued start for
        // this container, so a later setInited call will not start a page for a destroyed
        // activity.
        mWebContainer.stop();
        super.onDestroy();
    }

    @Override
    public Activity getParentActivity() {
        return this;
    }
}
