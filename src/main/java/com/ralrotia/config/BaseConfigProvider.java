package com.ralrotia.config;

import java.util.HashMap;
import java.util.List;

/**
 * A source of remote configuration for {@link ConfigCenter}.
 */
public abstract class BaseConfigProvider {

    /**
     * Asks for the values under the given key paths and returns the request id that the callback
     * will carry.
     */
    public abstract String fetchConfig(List<String> path, ConfigCallback callback);

    public interface ConfigCallback {
        void onSuccess(String requestId, HashMap<String, String> config);

        void onFailure(String requestId, int code);
    }
}
