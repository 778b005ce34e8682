/*
 * Drives a WebView's offline loading for one business id, which it takes from the `_bid` query
 * parameter of the first offline URL. loadUrl asks a URL transfer component for a local URL and a
 * load mode. It loads that local URL, then starts a background package update whose completion
 * reloads the page. shouldInterceptRequest serves requests from the unpacked package directory
 * according to that mode. It verifies SD-stored packages and single files until each passes once,
 * and starts downloads for files that name another business id. The business id stays cached until
 * reset, and destroy stops a pending load from touching the WebView.
 */
package com.tencent.falco.webview.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import com.tencent.falco.webview.offline.component.dowload.BidDownLoadInfo;
import com.tencent.falco.webview.offline.component.dowload.IBidDownLoadListener;
import com.tencent.falco.webview.offline.component.urltransfer.UrlTransferComponent;
import com.tencent.falco.webview.offline.utils.OfflineUtils;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineWebEngine implements IOfflineWebEngine, IBidDownLoadListener {

    private Context mContext;
    private WebView mWebView;
    /**
     * Passed on to every package download this engine starts; it stays "0" unless setUin is
     * called.
     */
    private String mUin = "0";
    private String mBusinessId;
    /**
     * 0 makes shouldInterceptRequest return null for every request, so the network serves it; 3
     * adds a single-file check for same-package files. The value is set from the mode the transfer
     * component reports.
     */
    public int mOfflineLoadMode = 0;
    /**
     * Once true, a transfer result that arrives later is dropped instead of being loaded into the
     * WebView.
     */
    private boolean mIsDestroy = false;
    /**
     * Cross-package business ids whose signature already passed; entries are never removed, so
     * each id is verified successfully at most once per engine.
     */
    private Set<String> mVerifyedFileBids = new HashSet<>();
    /**
     * Keys of the form bid|url for files whose single-file check has passed.
     */
    private Set<String> mVersifedSingleFileBids = new HashSet<>();
    protected ArrayList<String> mExBusinessIdList;
    private final Logger logger = LoggerFactory.getLogger("OfflineWebEngine");

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        mContext = null;
        mWebView = null;
        mIsDestroy = true;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setUin(String uin) {
        mUin = uin;
    }

    @Override
    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    public static class Builder {

        private IOfflineWebEngine mOfflineWebEngine;

        /**
         * The engine is created and onCreate is called here, so build returns this same instance
         * on every call rather than a new one.
         */
        public Builder() {
            mOfflineWebEngine = new OfflineWebEngine();
            mOfflineWebEngine.onCreate();
        }

        public Builder setContext(Context context) {
            mOfflineWebEngine.setContext(context);
            return this;
        }

        public Builder setWebView(WebView webView) {
            mOfflineWebEngine.setWebView(webView);
            return this;
        }

        public Builder setUin(String uin) {
            mOfflineWebEngine.setUin(uin);
            return this;
        }

        public IOfflineWebEngine build() {
            return mOfflineWebEngine;
        }

    }

    /**
     * Reads _bid only while no business id is cached; once one is set, any URL, even an empty one,
     * returns true until reset. Example: a first URL whose query holds _bid=123 caches 123 and
     * returns true, while one without _bid caches null and returns false, so the next call parses
     * again. Non-hierarchical URIs are rejected up front because getQueryParameter throws on them.
     */
    @Override
    public boolean isOfflineUrl(String url) {
        if (TextUtils.isEmpty(mBusinessId)) {
            if (TextUtils.isEmpty(url) || !Uri.parse(url).isHierarchical()) {
                logger.error("offline url is not valid");
                return false;
            }
            try {
                mBusinessId = Uri.parse(url).getQueryParameter("_bid");
            } catch (Exception e) {
                logger.error("parameter error", e);
            }
            return !TextUtils.isEmpty(mBusinessId);
        }
        return true;
    }

    @Override
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            logger.error("url is null");
            return;
        }
        // Internal business ids and URLs without _bid bypass the offline path and load straight
        // into the WebView.
        if (!isOfflineUrl(url) || OfflineUtils.isBid4Internal(mBusinessId)) {
            logger.error("url is not offline url");
            if (mWebView != null) {
                mWebView.loadUrl(url);
            }
            return;
        }
        System.currentTimeMillis();
        // No scheduler is set, so the create block runs on the subscribing thread and the
        // subscriber runs on whatever thread the transfer listener calls back on. The component is
        // destroyed before emitting, so it is released on the one result it reports.
        Observable.create((ObservableOnSubscribe<Pair<String, Integer>>) e -> {
            if (e.isDisposed()) {
                return;
            }
            UrlTransferComponent urlTransferComponent = new UrlTransferComponent.Builder(mContext)
                .setBusinessId(mBusinessId)
                .setTransferUrl(url).build();
            urlTransferComponent.setTransferListener((localUrl, mode) -> {
                urlTransferComponent.onDestroy();
                e.onNext(new Pair<>(localUrl, mode));
                e.onComplete();
            });
            urlTransferComponent.doTransfer();
        }).subscribe((io.reactivex.functions.Consumer<Pair<String, Integer>>) data -> {
            if (data == null) {
                logger.error("data error");
                return;
            }

            String localUrl = data.first;
            int mode = data.second;
            logger.info("load url mode is: {}", mode);
            if (mIsDestroy) {
                logger.error("web view is destroyed");
                return; //被销毁了
            }
            // The mode is stored before the local URL loads, so the requests made by that load are
            // intercepted according to it.
            mOfflineLoadMode = mode;
            loadWebView(localUrl);//先加载local
            logger.info("mCheckupHandler loadUrl start, local url is {}", localUrl);
            // Starts a background update for the same id, without unzipping and after a 5-second
            // delay; this engine's onCompleted receives the result and reloads the page.
            new OfflineWebGlobal.Builder(mContext)
                    .setUin(mUin)
                    .setAutoUnzip(false)
                    .setBusinessId(mBusinessId)
                    .setDelayTime(5)
                    .setLoadListener(this)
                    .loadOfflineWeb();
        });
    }

    /**
     * Reloads the current URL once for each entry of type 2, so two such entries cause two
     * reloads; a null list, or a cleared WebView after destroy, does nothing.
     */
    @Override
    public void onCompleted(List<BidDownLoadInfo> info) {
        if (info == null) {
            return;
        }
        for (BidDownLoadInfo bidDownLoadInfo : info) {
            if (bidDownLoadInfo != null) {
                if (bidDownLoadInfo.type == 2 && mWebView != null) {
                    //重新加载
                    mWebView.loadUrl(mWebView.getUrl());
                    logger.info("reloadCurrentUrl");
                }
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(String url) {
        // Mode 0 means the page came from the network, so nothing is served locally.
        if (mOfflineLoadMode == 0) {
            logger.info("offline net mode");
            return null;
        }
        // startsWith("http") admits both http and https; any other scheme returns null.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            String fileBid = null;
            // The contains check avoids parsing URLs that carry no _bid; a parse failure leaves
            // fileBid null, which falls back to the cached id.
            if (url.contains("_bid=")) {
                try {
                    fileBid = Uri.parse(url).getQueryParameter("_bid");
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
            if (TextUtils.isEmpty(fileBid) && TextUtils.isEmpty(mBusinessId)) {
                logger.info("load bid is null, shouldInterceptRequest bid is null!!");
                return null;
            }
            boolean isCrossBid = false;
            if (!TextUtils.isEmpty(fileBid) && !fileBid.equals(mBusinessId)) {
                logger.info("shouldInterceptRequest: 跨包加载");
                // A file from another package triggers an unzipping download of that package;
                // passing null makes the builder substitute a listener that only logs.
                new OfflineWebGlobal.Builder(mContext)
                        .setUin(mUin)
                        .setAutoUnzip(true)
                        .setBusinessId(fileBid)
                        .setDelayTime(5)
                        .setLoadListener(null)
                        .loadOfflineWeb();
                // The bid is added to the set only after its signature passes, so a bid that
                // failed is checked again on later requests.
                if (OfflineUtils.isStoreInSD(fileBid, mContext) && !mVerifyedFileBids.contains(fileBid)) {
                    if (!OfflineUtils.verifySign(fileBid, mContext)) {
                        logger.info("verifySign fail to reload");
                        return null;
                    }
                    mVerifyedFileBids.add(fileBid);
                }
                isCrossBid = true;
            }
            // Single-file checks run only for packages on SD, and only in mode 3 or for
            // cross-package files. Each file is checked until it passes once.
            String checkBid = TextUtils.isEmpty(fileBid) ? mBusinessId : fileBid;
            if (OfflineUtils.isStoreInSD(checkBid, mContext) && (mOfflineLoadMode == 3 || isCrossBid)) {
                // Keyed by bid and full URL, so the same path under two packages, or with
                // different query strings, is checked separately.
                String singleFileKey = checkBid + "|" + url;
                if (!mVersifedSingleFileBids.contains(singleFileKey)) {
                    if (!OfflineUtils.verifySingleFile(checkBid, url, mContext)) {
                        logger.error("shouldInterceptRequest verify single fail to reload");
                        return null;
                    }
                    mVersifedSingleFileBids.add(singleFileKey);
                }
            }
            OfflineWebResourceResponse res = getResponse(TextUtils.isEmpty(fileBid) ? mBusinessId : fileBid, url);
            if (res == null) {
                logger.info("shouldInterceptRequest is res is null");
            } else {
                logger.info("shouldInterceptRequest offline is 命中");
            }
            // The encoding is fixed at utf-8 whatever the MIME type, and the response takes over
            // the open stream.
            return res != null ? new WebResourceResponse(res.mime, "utf-8", res.ins) : null;
        } else {
            logger.info("url is not valid!!!");
        }
        return null;
    }

    /**
     * Maps a URL to htmlDir + businessId + "/" + the path from getAbsoluteUrlPath and opens that
     * file. Null is returned when the package has no html dir, the resolved file escapes the
     * package directory, the file is missing or it cannot be opened.
     */
    private OfflineWebResourceResponse getResponse(String businessId, String url) {
        String htmlDir = OfflineUtils.getHtmlDir(businessId, mContext);
        if (TextUtils.isEmpty(htmlDir)) {
            return null;
        }
        String localPath = htmlDir + businessId;
        String realPath = OfflineUtils.getAbsoluteUrlPath(url);
        File file = new File(localPath + "/" + realPath);
        // Both checks compare canonical paths, so a path such as ../other/a.js that resolves
        // outside the package directory is refused before exists is called.
        if (!isInsideDir(new File(htmlDir), new File(localPath)) || !isInsideDir(new File(localPath), file)) {
            logger.error("getResponse path out of offline dir : {}", realPath);
            return null;
        }
        if (!file.exists() ) {
            logger.info("getResponse local file not exists : {}", realPath);
            return null;
        }

        // The MIME type comes from the first substring match anywhere in the path, in the order
        // css, js, then images; everything else is served as text/html. Example: a/b/app.js gives
        // application/x-javascript.
        String mimeType = "text/html";
        if (realPath.contains(".css")) {
            mimeType = "text/css";
        } else if (realPath.contains(".js")) {
            mimeType = "application/x-javascript";
        } else if (realPath.contains(".jpg") || realPath.contains(".gif") || realPath.contains(".png") || realPath.contains(".jpeg")) {
            mimeType = "image/*";
        }
        logger.info("getResponse ****************** : {}", realPath);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(localPath + "/" + realPath);
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(fileInputStream);
            return null;
        }
        return new OfflineWebResourceResponse(mimeType, fileInputStream);
    }

    /**
     * Appending the separator keeps /data/pkg from matching /data/pkg2. A file equal to the
     * directory itself fails the test, and any IOException from canonicalisation counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reloads whatever URL the WebView currently shows.
     */
    private void reloadWebView(String url) {
        if (mWebView != null) {
            checkThread();
            mWebView.loadUrl(mWebView.getUrl());
            logger.info("reload web view, mWebView.getUrl() is {}", mWebView.getUrl());
        }
    }

    @Override
    public WebResourceResponse interceptRequest(String url) {
        return shouldInterceptRequest(url);
    }

    /**
     * Clears the cached business id so the next isOfflineUrl reads _bid from its URL again.
     */
    @Override
    public void reset() {
        mBusinessId = null;
    }


    /**
     * Has the same effect as onDestroy.
     */
    @Override
    public void destroy() {
        mContext = null;
        mWebView = null;
        mIsDestroy = true;
    }


    private void loadWebView(String url) {
        if (mWebView != null) {
            checkThread();
            mWebView.loadUrl(url);
            logger.info("load web view url: {}", url);
        }
    }

    /**
     * True only when called on the main thread.
     */
    private boolean checkThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
