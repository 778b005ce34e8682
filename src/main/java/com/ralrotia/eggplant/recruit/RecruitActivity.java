package com.ralrotia.eggplant.recruit;

import android.os.Bundle;

import com.google.common.base.Strings;
import com.ralrotia.account.AccountManager;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;

public class RecruitActivity extends WebBrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page path is appended to the configured web base url; it is stored and loaded only
        // when Strings.isNullOrEmpty(url) returns false.
        String url = AccountManager.getInstance().getServerUrl() + "/qiezi_web/html/matchIndex.html";
        if (!Strings.isNullOrEmpty(url)) {
            this.url = url;
            updateTitleBarVisibility(this.url);
        }
    }

    protected void updateTitleBarVisibility(String url) {
        this.url = url;
        loadUrl(url);
    }
}
