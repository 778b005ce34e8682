package com.ralrotia.eggplant.recruit;

import android.os.Bundle;

import com.c.a.a.h;
import com.ralrotia.account.AccountManager;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;

public class RecruitActivity extends WebBrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page path is appended to the configured web base url; it is stored and loaded only
        // when h.a(url) returns false.
        String url = AccountManager.getInstance().getConfig().getWebBaseUrl() + "/qiezi_web/html/matchIndex.html";
        if (!h.a(url)) {
            this.url = url;
            updateTitleBarVisibility(this.url);
        }
    }

    protected void updateTitleBarVisibility(String url) {
        this.url = url;
        loadUrl(url);
    }
}
