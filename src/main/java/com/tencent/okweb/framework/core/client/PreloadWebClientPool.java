/*
 * Keeps clients whose urls were loaded ahead, keyed by url. preload builds and starts one,
 * WebBuilder.build takes it out to show it, and clear destroys any client never taken.
 */
package com.tencent.okweb.framework.core.client;

import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.loadstrategy.StrategyCreator;

import java.util.HashMap;
import java.util.Map;

/**
 * Clients whose pages were loaded ahead, one per url, until a page for that url is built.
 */
public class PreloadWebClientPool {
    private final Map<String, PreloadWebClient> mClients = new HashMap<>();

    public void preload(StrategyCreator creator, PreloadConfig config, String url) {
        // A url already in the pool is not preloaded again, so the first config wins.
        if (url == null || creator == null || mClients.containsKey(url)) {
            return;
        }
        PreloadWebClient client = new PreloadWebClient(null, config);
        client.isUseConcurrentLoad = true;
        client.preloadUrl(url, creator);
        // A client whose load produced no adapter is not kept.
        if (client.getWebAdapter() != null) {
            mClients.put(url, client);
        }
    }

    PreloadWebClient take(String url) {
        // remove makes each pooled client single-use.
        return url == null ? null : mClients.remove(url);
    }

    public void clear() {
        for (PreloadWebClient client : mClients.values()) {
            client.destroy();
        }
        mClients.clear();
    }
}
