/*
 * Browser activity that opens the wallet page. After the base setup it tags the page type and
 * loads a fixed path under the configured server URL.
 */
package com.ralrotia.eggplant.wallet;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralrotia.account.AccountManager;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;

public class WalletWebViewActivity extends WebBrowserActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageType = "wallet_page";
        // The page path and its query are appended to the account config's server URL.
        String pageUrl = AccountManager.getInstance().getConfig().getServerUrl() + "/qiezi_web/html/myPurse.html?_wv=1";
        if (!TextUtils.isEmpty(pageUrl)) {
            this.url = pageUrl;
            updateTitleBarVisibility(pageUrl);
        }
    }

    protected void updateTitleBarVisibility(String url) {
        this.loadUrl(url);
    }

}
