package com.ralrotia.config;

import java.util.Collections;
import java.util.HashMap;

/**
 * Remote configuration: values are asked of the fetcher the app added. The callback runs on the
 * fetcher's thread; a failed or missing fetch hands on an empty map.
 */
public class ConfigCenter {
    private static final ConfigCenter instance = new ConfigCenter();

    private BaseConfigProvider fetcher;

    public static ConfigCenter getInstance() {
        return instance;
    }

    public void addFetcher(BaseConfigProvider fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Loads every value whose key starts with the given prefix.
     */
    public void loadConfig(String prefix, final ConfigCallback callback) {
        if (fetcher == null) {
            callback.onConfigLoaded(new HashMap<String, String>());
            return;
        }
        fetcher.fetchConfig(Collections.singletonList(prefix), new BaseConfigProvider.ConfigCallback() {
            @Override
            public void onSuccess(String requestId, HashMap<String, String> config) {
                callback.onConfigLoaded(config);
            }

            @Override
            public void onFailure(String requestId, int code) {
                callback.onConfigLoaded(new HashMap<String, String>());
            }
        });
    }

    public interface ConfigCallback {
        void onConfigLoaded(HashMap<String, String> config);
    }
}
