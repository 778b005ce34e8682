/*
 * Keeps two queues of pre-created WebViews for callers to take and hand back: a common queue and a
 * frame queue, whose head can be preloaded with an H5 frame page. getWebViewBean cancels any
 * pending frame load, then serves from the frame queue only when the caller asks for it and the
 * offline package named by the frame URL's _bid is ready; otherwise it serves from the common
 * queue. Either path reports through the listener on the calling thread and falls back to a newly
 * built bean when a queue is empty, faulty or throws. releaseWebViewBean resets a bean and appends
 * it to one queue. offer refills an empty queue and posts a delayed loadFrame for an unloaded
 * frame-queue head, and clear cancels that task and destroys every pooled WebView.
 */
package com.tencent.okweb.webview.strategy;

import android.content.MutableContextWrapper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.thread.OkWebThread;
import com.tencent.okweb.utils.OkWebLog;
import com.tencent.okweb.utils.OkWebUtil;
import com.tencent.okweb.webview.BaseWebView;
import com.tencent.okweb.webview.DefaultWebViewCreator;
import com.tencent.okweb.webview.IWebViewCreator;

import java.util.ArrayList;

/**
 * webview的缓存池
 * 1. 如果调用的时候有预存的WebView，直接使用
 * 2. 如果调用的时候没有预存的WebView，实时创建并返回
 */
public class WebViewPool implements OkWebThread.HandlerKey{

    private static final String TAG="WebClient|WebViewPool";
    /**
     * Fallback delay in milliseconds, used by offer when the caller passes zero or a negative
     * interval.
     */
    private static final long DEFAULT_LOAD_FRAME_INTERVAL=2*1000;

    /**
     * Value passed as from to onFetch; a frame request that drops to getBeanNoLoad reports this
     * value, not FROM_LOAD_FRAME_QUEUE.
     */
    public static final int FROM_COMMON_QUEUE=0;
    public static final int FROM_LOAD_FRAME_QUEUE =1;

    private IWebViewCreator mWebViewCreator;

    private String mWebFrameUrl;
    private boolean mWebFrameUrlOk=false;
    /**
     * Posted and removed with this pool as the handler key, so getWebViewBean and clear can cancel
     * a pending frame load.
     */
    private Runnable mLoadFrameRunnable=new Runnable() {
        @Override
        public void run() {
            loadFrame();
        }
    };

    /**
     * Value of the frame URL's _bid query parameter, used to ask the offline package manager
     * whether the frame's package is ready.
     */
    private String mFrameBid=null;
    /**
     * Caches only a positive answer; while the package is not ready, every canUseWebFrame call
     * queries the manager again.
     */
    private boolean isJsFrameExist;


    public WebViewPool(@NonNull IWebViewCreator webViewCreator,String frameUrl){
        mWebViewCreator=webViewCreator;
        mWebFrameUrl = frameUrl;

        mWebFrameUrlOk = !TextUtils.isEmpty(mWebFrameUrl)
                         && (mWebFrameUrl.contains("http://")
                         || mWebFrameUrl.contains("https://"));

        if(mWebFrameUrlOk){
            mFrameBid = Uri.parse(mWebFrameUrl).getQueryParameter("_bid");
        }

        mWebFrameUrlOk = !TextUtils.isEmpty(mFrameBid);

        // Both lists exist here because field initializers run before the constructor body; each
        // queue starts with one fresh bean, the frame one not yet loaded, so the first offer can
        // schedule its frame load.
        mWebViewPool.add(buildWebViewBean());
        mLoadedFramePool.add(buildWebViewBean());
    }

    public interface FetchWebViewListener{
        /**
         * 这是获取到 webView 的一个 listener
         * @param webViewBean 需要的数据
         * @param isLoadedFrame 是否web frame 已经加载完毕
         * @param from 从哪个队列获取
         */
        void onFetch(WebViewBean webViewBean, boolean isLoadedFrame, int from);
    }

    /**
     * 当有人来要webView了
     */
    public void getWebViewBean(boolean shouldGetFrame, @NonNull FetchWebViewListener listener){
        //防止当缓存池被要走后，还在异步加载 轮询发送
        OkWebThread.removeUITask(this,mLoadFrameRunnable);
        if(shouldGetFrame && canUseWebFrame()) {
            //轮回加载
            getBeanLoad(listener);
        }else {
            getBeanNoLoad(listener);
        }
    }

    /**
     * 纯业务
     * @param listener
     */
    private void getBeanNoLoad(FetchWebViewListener listener) {
        try{
            if(mWebViewPool.size()<1){
                OkWebLog.i(TAG,"getBeanNoLoad, list is null, just create");
                listener.onFetch(buildWebViewBean(),false, FROM_COMMON_QUEUE);//需要重新create
                return;
            }

            // Removing the head transfers the bean to the caller until it comes back through
            // releaseWebViewBean.
            WebViewBean bean=mWebViewPool.remove(0);
            if(bean==null){//没获取到，就new一个
                OkWebLog.i(TAG,"getBeanNoLoad no cache, just create");
                listener.onFetch(buildWebViewBean(),false, FROM_COMMON_QUEUE);//需要重新create
                return;
            }

            if(bean.webView==null){//内部异常了，没有地方需要重新创建了
                OkWebLog.i(TAG,"getBeanNoLoad use cache, entity has fault, recreate webView");
                destroyBean(bean);
                bean=buildWebViewBean();
            }

            //说明已经处于复用了
            listener.onFetch(bean,false, FROM_COMMON_QUEUE);
        }catch (Exception e){
            OkWebLog.e(TAG,"getBeanNoLoad exception, "+ e);
            listener.onFetch(buildWebViewBean(),false, FROM_COMMON_QUEUE);
        }
    }

    /**
     * @param listener use to notify we have done.
     */
    private void getBeanLoad(final FetchWebViewListener listener){
        try{
            if(mLoadedFramePool.size()<1){
                OkWebLog.i(TAG,"getBeanLoad, cache list is null, just create");
                listener.onFetch(buildWebViewBean(),false, FROM_LOAD_FRAME_QUEUE);//需要重新create
                return;
            }

            WebViewBean bean= mLoadedFramePool.remove(0);
            if(bean==null){
                OkWebLog.i(TAG,"getBeanLoad no cache, just create");
                listener.onFetch(buildWebViewBean(),false, FROM_LOAD_FRAME_QUEUE);//需要重新create
                return;
            }

            if(bean.webView==null){//内部异常了，没有地方需要重新创建了
                OkWebLog.i(TAG,"getBeanLoad use cache, entity has fault, recreate webView");
                destroyBean(bean);
                listener.onFetch(buildWebViewBean(),false, FROM_LOAD_FRAME_QUEUE);       //把异常处理
                return;
            }

            // The head's frame load has not been started, so it is handed out as a plain WebView
            // with isLoadedFrame false.
            if(!bean.isLoadHFrame){
                OkWebLog.i(TAG,"getBeanLoad, not load h5 frame");
                listener.onFetch(bean,false, FROM_LOAD_FRAME_QUEUE);
                return;
            }

            // The bean goes back to the head of the frame queue. Here the caller is served
            // from the common queue instead.
            if(!bean.webView.checkJsFrameLoadFinish()){
                OkWebLog.i(TAG,"getBeanLoad, load h5 frame is not finish, just call getBeanNoLoad");
                // Re-inserting at index 0 keeps the bean whose frame is still loading available
                // for a later request.
                mLoadedFramePool.add(0, bean);
                getBeanNoLoad(listener);
                return;
            }

            //说明已经处于复用了
            listener.onFetch(bean,true, FROM_LOAD_FRAME_QUEUE);

        }catch (Exception e){
            OkWebLog.e(TAG,"getBeanLoad exception, "+ e);
            listener.onFetch(buildWebViewBean(),false, FROM_LOAD_FRAME_QUEUE);       //把异常处理
        }
    }

    private ArrayList<WebViewBean> mWebViewPool = new ArrayList<>(1);
    private ArrayList<WebViewBean> mLoadedFramePool = new ArrayList<>(1);
    /**
     * 当缓存池回收了webView
     * 如果加载了frame,就说明需要preload了
     * @param isLoadFrame true 时补充 frame 队列，否则补充普通队列
     * @param loadFrameInterval 前端加载间隔时间
     */
    public void offer(boolean isLoadFrame,long loadFrameInterval){
        ArrayList<WebViewBean> list = isLoadFrame ? mLoadedFramePool : mWebViewPool;
        // Refills only an empty list; released beans are appended without this limit, so a list
        // can grow past one.
        if(list.size()<1){
            list.add( buildWebViewBean());
        }
        // Example: 0 or -5 becomes 2000 ms, while 500 stays 500 ms.
        loadFrameInterval = loadFrameInterval <= 0 ? DEFAULT_LOAD_FRAME_INTERVAL : loadFrameInterval;
        // Posts only when the frame URL is usable and the frame-queue head has a WebView whose
        // frame load has not started.
        if (mWebFrameUrlOk && needLoadWebFrame()) {
            OkWebThread.postDelayedUITask(this,mLoadFrameRunnable,loadFrameInterval);
        }
    }

    private boolean needLoadWebFrame(){
        if(mLoadedFramePool ==null || mLoadedFramePool.size() < 1){
            return false;
        }
        WebViewBean bean = mLoadedFramePool.get(0);
        return bean != null && bean.webView != null && !bean.isLoadHFrame;
    }

    /**
     * 能否使用 h5 frame
     * @return use jsFrame or not
     */
    private boolean canUseWebFrame(){
        if(!mWebFrameUrlOk){
            return false;
        }
        //如果已经存在，直接返回true
        if(this.isJsFrameExist){
            return true;
        }
        //否则就判断一次
        isJsFrameExist =OkWebManager.getInstance().getOfflinePackageManager().isOfflinePackageReady(mFrameBid);
        return isJsFrameExist;
    }

    private void loadFrame(){
        // Runs on the UI thread after the delay; the flag is set before loading so a second posted
        // run skips this bean.
        WebViewBean bean = mLoadedFramePool.get(0);
        if(bean == null || bean.webView ==null || bean.isLoadHFrame){
            return;
        }
        bean.isLoadHFrame = true;//标记已经加载过了，防止重复加载
        bean.webView.offlineLoadUrl(mWebFrameUrl+"&_t="+System.currentTimeMillis());

    }

    private WebViewBean buildWebViewBean() {
        WebViewBean bean= new WebViewBean();
        bean.webView= createWebView();//有可能为空
        bean.hasLoadUrl=false;
        return bean;
    }

    /**
     * 创建 WebView，未设置 creator 时使用默认实现
     */
    public BaseWebView createWebView() {
        // Lazily falls back to the default creator; the WebView is always created with the
        // application object, not an Activity.
        if(mWebViewCreator==null){
            mWebViewCreator=new DefaultWebViewCreator();
        }
        return mWebViewCreator.createWebView(OkWebManager.getInstance().getApplication());
    }

    /**
     * 使用完 之后 需要释放WebViewBean
     * @param bean 需要回收的部分
     * @param isLoadHFrame 明确拿过来一定加载了h5 frame
     */
    public void releaseWebViewBean(WebViewBean bean, boolean isLoadHFrame) {

        if(bean == null){
            return;
        }

        try{
            // A bean without a WebView is destroyed instead of being pooled.
            if(bean.webView==null){
                destroyBean(bean);
                return;
            }

            //1、清理上下文
            if(bean.webView.getContext() instanceof MutableContextWrapper){
                MutableContextWrapper context= (MutableContextWrapper) bean.webView.getContext();
                context.setBaseContext(context.getApplicationContext());
            }
            bean.hasLoadUrl=false;

            //2、放到缓存池中
            bean.isLoadHFrame = false;
            boolean isSuccess = isLoadHFrame ? mLoadedFramePool.add(bean) : mWebViewPool.add(bean);
            //入列失败否则无法添加，直接销毁
            if(!isSuccess){
                destroyBean(bean);
                return;
            }
        }catch (Exception e){
            OkWebLog.e(TAG,"releaseWebViewBean exception, bean is "+bean+", e is "+e);
            // An IllegalArgumentException leaves the bean undestroyed; any other exception
            // destroys its WebView.
            if(e instanceof IllegalArgumentException){
                return;
            }
            destroyBean(bean);
        }
    }

    public void clear(){
        // Cancels the pending frame load before the pooled beans are destroyed.
        OkWebThread.removeUITask(this,mLoadFrameRunnable);

        if(mWebViewPool !=null){
            for(WebViewBean bean:mWebViewPool){
                if(bean==null){
                    continue;
                }
                destroyBean(bean);
            }
            // The lists stay usable after clearing; later requests build fresh beans and offer
            // refills them.
            mWebViewPool.clear();
        }

        if(mLoadedFramePool !=null){
            for(WebViewBean bean: mLoadedFramePool){
                if(bean==null){
                    continue;
                }
                destroyBean(bean);
            }
            mLoadedFramePool.clear();
        }
    }

    private void destroyBean(WebViewBean bean) {
        if(bean==null){
            return;
        }
        // Nulling the reference makes later webView==null checks treat this bean as faulty, even
        // if a caller still holds the bean.
        OkWebUtil.destroyWebView(bean.webView);
        bean.webView=null;
    }



}
