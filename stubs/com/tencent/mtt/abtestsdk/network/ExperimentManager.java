// Stand-in for the missing parts of the mtt ABTest SDK (com.tencent.mtt.abtestsdk; the tree holds
// only ABTestApi and its request classes, and no registry serves the SDK): it keeps the experiments the app's experiment server sent. The
// app key and the server url come from the manifest meta-data "com.tencent.mtt.abtestsdk.APP_KEY"
// and "com.tencent.mtt.abtestsdk.SERVER_URL"; without an app key the SDK does not start. The
// server answers {"code":0,"data":[{"expCode","module","layer","tag","params":{...}}]}, the
// experiments this user is in.
package com.tencent.mtt.abtestsdk.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.mtt.abtestsdk.ABTestConfig;
import com.tencent.mtt.abtestsdk.OnUpdateExperimentsListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ExperimentManager {
    private static final ExperimentManager sInstance = new ExperimentManager();
    private static final String PREFS = "abtest_sdk";
    private static final String KEY_CACHE = "experiments";

    Context context;
    private ABTestConfig config;
    private String appKey;
    private String serverUrl;
    private boolean obtained;
    private final Map<String, JSONObject> experiments = new HashMap<>();
    private final Map<String, Integer> hitCounts = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ExperimentManager getInstance() {
        return sInstance;
    }

    public synchronized void init(WeakReference<Context> contextRef, ABTestConfig config) {
        Context c = contextRef.get();
        if (c == null) {
            return;
        }
        this.context = c.getApplicationContext();
        this.config = config;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appKey = info.metaData.getString("com.tencent.mtt.abtestsdk.APP_KEY");
                serverUrl = info.metaData.getString("com.tencent.mtt.abtestsdk.SERVER_URL");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // no meta-data
        }
        saveExperiments(this, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CACHE, null), false);
    }

    public String getAppKey() {
        return appKey;
    }

    public Context getContext() {
        return context;
    }

    public ABTestConfig getConfig() {
        return config;
    }

    public void getSourceExperiments(OnUpdateExperimentsListener listener, int timeout) {
        request(listener, timeout, true);
    }

    public void updateExperiments(OnUpdateExperimentsListener listener, int timeout) {
        request(listener, timeout, true);
    }

    private void request(OnUpdateExperimentsListener listener, int timeout, boolean useCache) {
        ExperimentHandler handler = new ExperimentHandler(listener);
        if (TextUtils.isEmpty(serverUrl)) {
            Message msg = handler.obtainMessage(1);
            msg.arg1 = new ErrorHelper(context).new ErrorCodes().errorServer;
            msg.obj = "no experiment server";
            msg.sendToTarget();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("appKey", appKey);
            params.put("guid", config == null ? null : config.getGuid());
            params.put("env", config == null ? null : config.getEnv());
        } catch (Exception ignored) {
            // keys are never null
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (timeout > 0) {
            builder.callTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        executor.execute(new RequestTask(this, handler, serverUrl, params, 0, builder, useCache));
    }

    public boolean isObtainExperimentsSucceed() {
        return obtained;
    }

    synchronized void cacheResponse(String json) {
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CACHE, json).apply();
        }
    }

    synchronized void notifyUpdated() {
        obtained = true;
    }

    static void saveExperiments(ExperimentManager manager, String json, boolean useCache) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        synchronized (manager) {
            try {
                JSONArray list = new JSONObject(json).optJSONArray("data");
                if (list == null) {
                    return;
                }
                manager.experiments.clear();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject exp = list.optJSONObject(i);
                    if (exp != null && exp.has("expCode")) {
                        manager.experiments.put(exp.getString("expCode"), exp);
                    }
                }
            } catch (Exception ignored) {
                // not the experiments format: keep what we had
            }
        }
    }

    /**
     * A parameter of any experiment this user is in; each read counts as a hit of that experiment.
     */
    public synchronized Object getValue(String key, Object defaultValue) {
        for (Map.Entry<String, JSONObject> e : experiments.entrySet()) {
            JSONObject params = e.getValue().optJSONObject("params");
            if (params != null && params.has(key)) {
                Integer n = hitCounts.get(e.getKey());
                hitCounts.put(e.getKey(), n == null ? 1 : n + 1);
                return params.opt(key);
            }
        }
        return defaultValue;
    }

    public synchronized int getHitCount(String experiment) {
        if (!experiments.containsKey(experiment)) {
            return -1;
        }
        Integer n = hitCounts.get(experiment);
        return n == null ? 0 : n;
    }

    private JSONObject byModule(String moduleName) {
        for (JSONObject exp : experiments.values()) {
            if (moduleName != null && moduleName.equals(exp.optString("module"))) {
                return exp;
            }
        }
        return null;
    }

    public synchronized String getTag(String moduleName) {
        JSONObject exp = byModule(moduleName);
        return exp == null ? null : exp.optString("tag", null);
    }

    public synchronized JSONObject getHitExperiment() {
        JSONObject all = new JSONObject();
        for (Map.Entry<String, JSONObject> e : experiments.entrySet()) {
            try {
                all.put(e.getKey(), e.getValue());
            } catch (Exception ignored) {
                // keys are never null
            }
        }
        return all;
    }

    public synchronized JSONObject getHitExperiment(String moduleName) {
        return byModule(moduleName);
    }

    public synchronized List<String> getExperimentCodes() {
        return new ArrayList<>(experiments.keySet());
    }

    public synchronized Object getParamsValue(String moduleName, String keyName, Object defaultValue) {
        JSONObject exp = byModule(moduleName);
        JSONObject params = exp == null ? null : exp.optJSONObject("params");
        return params != null && params.has(keyName) ? params.opt(keyName) : defaultValue;
    }

    public synchronized String getExperimentLayerName(String layer) {
        for (JSONObject exp : experiments.values()) {
            if (layer != null && layer.equals(exp.optString("layer"))) {
                return exp.optString("expCode");
            }
        }
        return null;
    }

    /**
     * Gets the request's end on the main thread: what 0 ok, what 1 failed (code in arg1).
     */
    static class ExperimentHandler extends Handler {
        private final OnUpdateExperimentsListener listener;

        ExperimentHandler(OnUpdateExperimentsListener listener) {
            super(Looper.getMainLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (listener == null) {
                return;
            }
            if (msg.what == 0) {
                listener.updateExperimentsSucceed();
            } else {
                listener.updateExperimentsFailed(msg.arg1, String.valueOf(msg.obj));
            }
        }
    }
}
