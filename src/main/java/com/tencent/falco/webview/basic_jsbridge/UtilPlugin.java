/*
 * Lets page script write log lines through SLF4J. writeLog reads filter, text and an optional
 * level, then logs the text at info level to a logger named by filter. Loggers are cached by
 * filter name in a map, so each name is looked up once per plugin. Success is sent after writing,
 * and JSON errors reply with -10001.
 */
package com.tencent.falco.webview.basic_jsbridge;

import com.tencent.falco.base.BaseJSPlugin;
import com.tencent.falco.base.JsMethod;
import com.tencent.okweb.framework.core.client.BaseWebClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类 JS API，目前支持写日志
 */

public class UtilPlugin extends BaseJSPlugin {

    private final Logger logger = LoggerFactory.getLogger(UtilPlugin.class);
    /**
     * Caches loggers by filter name; it lives as long as this plugin instance.
     */
    private final Map<String, Logger> loggers = new HashMap<>();

    public UtilPlugin(BaseWebClient webClient) {
        super(webClient);
    }

    @Override
    public void onJsCreate() {

    }

    @Override
    public void onJsDestroy() {

    }

    @Override
    public void handleJsMethod(String method, JsMethod jsMethod) {
        try {
            if ("writeLog".equalsIgnoreCase(method)) {
                writeLog(jsMethod);
                jsMethod.callSuccess();
                return;
            }
        } catch (JSONException e) {
            onJSONException(e, jsMethod);
        }
    }

    private void writeLog(JsMethod jsMethod) throws JSONException {

        JSONObject params = jsMethod.getMethodParam();

        String filter = params.getString("filter");
        String text = params.getString("text");
        // Level defaults to LOG_INFO (0). Only level 0 writes anything; any other value is
        // dropped, yet the caller still gets success.
        int level = LOG_INFO;

        if (params.has("level")) {
            level = params.getInt("level");
        }

        // On the first use of a filter name, its logger is created and stored; later calls reuse
        // it.
        Logger scopeLogger = loggers.get(filter);
        if (scopeLogger == null) {
            scopeLogger = LoggerFactory.getLogger(filter);
            loggers.put(filter, scopeLogger);
        }

        if (level == LOG_INFO) {
            if (scopeLogger.isInfoEnabled()) {
                scopeLogger.info(text);
            }
        }
    }

    private static final int LOG_INFO = 0;

    private void onJSONException(JSONException e, JsMethod jsMethod) {
        if (logger.isErrorEnabled()) {
            logger.error(jsMethod.getMethod(), e);
        }
        jsMethod.callError(-10001, "json error");

    }

}
