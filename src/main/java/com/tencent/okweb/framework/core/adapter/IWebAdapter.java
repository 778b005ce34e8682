/*
 * Mirrors the host Activity's lifecycle, result, intent and key callbacks into a page.
 * WebClient.onCreate calls onActivityCreate with the proxy's activity, which may be null.
 */
package com.tencent.okweb.framework.core.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * The host's lifecycle, handed to the page.
 */
public interface IWebAdapter {
    void onActivityCreate(Activity activity);

    void onActivityStart();

    void onActivityResume();

    void onActivityPause();

    void onActivityStop();

    void onActivityDestroy();

    void onActivityFinish();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onBackPressed();

    boolean onNewIntent(Intent intent);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);
}
