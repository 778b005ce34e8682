/*
 * Declares the web layer's services. It is configured with FalcoWebViewConfig and tuned through
 * setters for the title, user id, user-agent suffix, fastest id, scheme handlers, and the loading,
 * error and pull-to-refresh views. It opens a web activity for a URL or embeds web content in a
 * container, returning an IWebContainer to drive it. It also gives per-host cookie access and
 * registers JS plugin classes by module name.
 */
package com.tencent.falco.base;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.falco.base.config.FalcoWebViewConfig;
import com.tencent.okweb.framework.component.IComponent;
import com.tencent.okweb.framework.core.ui.IWebParentProxy;
import com.tencent.pulltorefreshlayout.PtrUIHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * web相关功能基础服务
 */
public interface IWebViewService extends IConfigService<FalcoWebViewConfig> {

    void setTitleConfig(WebTitleConfig config);

    void initManually();

    void setUserUniqueId(String userUniqueId);

    void setUserAgentSuffix(String userAgentSuffix);

    void setFastestId(long fastestId);

    /**
     * Registers a handler under a scheme name. The handler later receives the whole Uri through
     * onHandleScheme.
     */
    void setSchemeHandler(String schemeName, onSchemeHandle handler);

    void setLoadingView(int resId);

    void setErrorView(int resId);

    /**
     * 获取错误提示
     */
    IComponent getErrorComponent(ViewGroup container);

    /**
     * 获取loading组件
     */
    IComponent getLoadingComponent(ViewGroup container);

    /**
     * 设置下拉刷新样式
     */
    void setRNPullHeader(Class<? extends RNPTRHeader> clazz);

    /**
     * 设置下拉刷新样式
     */
    void setWebViewPullHeader(Class<? extends CommonPTRHeader> clazz);

    /**
     * 获取cookie管理器
     */
    ICookieMaintainer getCookieMaintainer(String host);

    /**
     * Same return type as getCookieMaintainer, taking a host as well; the two are separate entry
     * points for cookie access by host.
     */
    ICookieMaintainer getExactCookieMaintainer(String host);

    /**
     * 打开webactivity
     */
    void openWebActivity(String url);

    /**
     * 添加embeddedweb到容器中
     */
    IWebContainer addEmbeddedWeb(ViewGroup container);

    /**
     * 清除全部缓存
     */
    void clearCache();

    /**
     * 添加js通信插件
     */
    void addJSPluginClass(String moudle, Class<? extends BaseJSPlugin> clazz);

    /**
     * 删除js通信插件
     */
    void removeJSPlugin(String moudle, Class<? extends BaseJSPlugin> clazz);


    /**
     * react封装，自己独立代理webviewclient，自己解析scheme，然后调用setSchemeHandler回调处理
     */
    interface onSchemeHandle{
        /**
         * Gets the full Uri, so the handler reads the host, path and query itself.
         */
        void onHandleScheme(Uri scheme);
    }

    /**
     * 下拉刷新组件封装
     */
    abstract class CommonPTRHeader extends FrameLayout implements PtrUIHandler {
        /**
         * The three constructors mirror FrameLayout's, so a header can be built in code or
         * inflated from XML with attributes and a default style. The PtrUIHandler callbacks are
         * left to concrete subclasses, which is why the class is abstract.
         */
        public CommonPTRHeader(Context context) {
            super(context);
        }

        public CommonPTRHeader(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CommonPTRHeader(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
    }

    /**
     * react标准下拉刷新组件封装
     */
    abstract class RNPTRHeader extends FrameLayout {
        /**
         * Unlike CommonPTRHeader, this header does not implement PtrUIHandler. It declares its own
         * abstract callbacks for pull enablement, pull distance and refresh, which each subclass
         * must implement.
         */
        public RNPTRHeader(Context context) {
            super(context);
        }

        public RNPTRHeader(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RNPTRHeader(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * 下拉的时候回调出是否可以下拉，返回false下拉的时候不会有动画，上层自己处理
         */
        public abstract void onPullEnable(boolean enable);

        /**
         * 下拉距离
         */
        public abstract void onPullDistance(int distance);

        /**
         * 触发刷新
         */
        public abstract void onRefresh();
    }


    /**
     * embededweb功能对象，传递给上层作为调用api使用
     */
    interface IWebContainer {
        /**
         * Takes a path and a parent proxy; stop, callJs and loadUrl then act on the same embedded
         * container.
         */
        void start(String path, IWebParentProxy webParentProxy);

        void stop();

        /**
         * Invokes a named JS method, with the JSONObject as its argument.
         */
        void callJs(String methodName, JSONObject param);

        void loadUrl(String url);
    }



    /**
     * Cookie access for one domain, read either as one combined string or as a list of strings.
     */
    interface ICookieMaintainer {
        String getDomain();

        String getCookieString();

        List<String> getCookieListString();

        /**
         * 该cookie方式增加的cookie无法设置domain与path，即无法设置上层级跨域的
         * 与setcookie方式和httponly方式为互补操作
         */
        void addCookie(String key, String value);
    }
}
