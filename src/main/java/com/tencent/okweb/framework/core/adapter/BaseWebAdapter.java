/*
 * Provides a base adapter whose lifecycle, key and back handlers do nothing and return false, so
 * subclasses override only what they need. It keeps the hosting activity from onActivityCreate, a
 * map of JS callbacks that a client can replace through setCallbackMap, the name of the JS
 * function for the back key, and a start time read by getStartTime. The accessors for the web
 * instance, the refresh parent and the binding return null, and getWebType returns 0 here.
 */
package com.tencent.okweb.framework.core.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.CallSuper;
import android.view.KeyEvent;
import android.view.View;

import com.tencent.okweb.framework.binding.IBinding;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.framework.widget.IWebInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * 对webview的进一步封装
 */
public class BaseWebAdapter implements IWebAdapter, IWebOperator {

    protected Activity mActivity;

    // js 回调方法缓存
    protected Map<String, String> mCallbackMap = new HashMap<>();

    public void setCallbackMap(Map<String, String> callbackMap) {
        mCallbackMap = callbackMap;
    }

    /**
     * 反馈手机做返回按钮功效的js接口函数名
     */
    protected String mBackBtnCallBack;

    public String getBackKeyCallBack() {
        return mBackBtnCallBack;
    }

    public void setBackKeyFunc(String funcName) {
        mBackBtnCallBack = funcName;
    }

    @Override
    @CallSuper
    public void onActivityCreate(Activity activity) {
        // Subclasses that override this must call super, as the CallSuper annotation marks, or
        // mActivity stays null.
        mActivity = activity;
    }

    @Override
    public void onActivityStart() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public void onActivityDestroy() {
        // The map may already be null if setCallbackMap was given null or this method ran before;
        // after this call the field is null, so later callers must check it.
        if (mCallbackMap != null) {
            mCallbackMap.clear();
        }
        mCallbackMap = null;
    }

    @Override
    public void onActivityFinish() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Nothing in this class assigns it, so getStartTime returns 0 unless a subclass sets it.
     */
    protected long mStartTime;

    /**
     * 返回开始时间
     */
    @Override
    public long getStartTime() {
        return mStartTime;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public IWebInstance getWebInstance() {
        return null;
    }

    @Override
    public View getRefreshWebParent() {
        return null;
    }

    @Override
    public IBinding createBinding(String data) {
        return null;
    }

    @Override
    public void onDestroyWithoutWeb() {

    }

    @Override
    public void notifyVisibleChange(int value) {

    }

    @Override
    public int getWebType() {
        return 0;
    }

    public void refreshPage(String url) {

    }

    public void closePullRefresh() {

    }

    @Override
    public void bindJSModuleProvider(IJsModuleProvider provider) {

    }
}
