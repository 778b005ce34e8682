package com.tencent.mtt.abtestsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mtt.abtestsdk.network.ErrorHelper;
import com.tencent.mtt.abtestsdk.network.ExperimentManager;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point that forwards to the ExperimentManager singleton. Only the update calls check
 * initialization; the getters read whatever the manager holds.
 */
public class ABTestApi {
    private static final String TAG = "ABTestApi";

    private static final boolean DEBUG = false;

    /**
     * Set only after a manager init that leaves a non-empty app key, so a failed init can be
     * repeated.
     */
    private static boolean sHasInited = false;

    /**
     * init abtest sdk
     *
     * @param  context
     * @param  config
     */
    public static void init(Context context, ABTestConfig config) {
        // Every exception, including the null-context one, is caught and dropped, so init never
        // throws and a failure shows only as sHasInited staying false.
        try {
            if (context == null) throw new Exception("the context can't be null");
            // A null config is replaced by one with guid "guid_dev" and env "DEBUG".
            if (config == null) {
                config = new ABTestConfig();
                config.setGuid("guid_dev");
                config.setEnv("DEBUG");
            }
            // An empty guid is also filled in on a config the caller passed, changing the caller's
            // object.
            if (TextUtils.isEmpty(config.getGuid()))
                config.setGuid("guid_dev");
            // Checked after the defaults above, so a repeated call still changes the passed config
            // before it returns.
            if (sHasInited) {
                Log.w("ABTestApi", "Please do not repeat the initialization SDK");
                return;
            }
            // The context is passed only inside a WeakReference. This runs again on every call
            // until the app key check passes.
            ExperimentManager.getInstance().init(new WeakReference(context), config);
            // Without an app key the SDK stays not initialized, and update calls are rejected
            // until a later init succeeds.
            if (isAppKeyValid())
                sHasInited = true;
            Log.d("ABTestManager", "sHasInited=" + sHasInited);
        } catch (Exception localException) {
        }
    }

    /**
     * check whether the application key is set
     *
     * @return Returns true if the appKey is not empty
     */
    private static boolean isAppKeyValid() {
        String appKey = ExperimentManager.getInstance().getAppKey();
        return !TextUtils.isEmpty(appKey);
    }

    /**
     *
     *  check if current status is initialized
     */
    private static boolean isSdkRunning() {
        if (sHasInited) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get source experiments
     * @param listener
     */
    public static void getSourceExperiments(final OnUpdateExperimentsListener listener) {
        getSourceExperiments(listener, 0);
    }

    /**
     * get source experiments.
     *
     * @param listener
     * @param timeout negative values are treated as 0.
     */
    public static void getSourceExperiments(final OnUpdateExperimentsListener listener, int timeout) {
        // The not-init failure is reported and the call stopped only when both listener and stored
        // context are non-null; otherwise the request still goes to the manager.
        if (!isSdkRunning()) {
            Context context = ExperimentManager.getInstance().getContext();
            if (listener != null && context != null) {
                ErrorHelper errorHelper = new ErrorHelper(context);
                ErrorHelper.ErrorCodes errorCodes = errorHelper.new ErrorCodes();
                listener.updateExperimentsFailed(errorCodes.errorNotInit, "SDK not init.");
                return;
            }
        }
        // A timeout of -5 is sent as 0.
        if (timeout < 0) {
            timeout = 0;
        }
        ExperimentManager.getInstance().getSourceExperiments(listener, timeout);
    }

    /**
     * update experiments without a listener
     */
    @Deprecated
    private static void asyncUpdateExperiments() {
        asyncUpdateExperiments(null);
    }

    /**
     * set listener for updating experiments
     *
     * @param listener
     */
    @Deprecated
    private static void asyncUpdateExperiments(final OnUpdateExperimentsListener listener) {
        asyncUpdateExperiments(listener, 0);
    }

    /**
     * update experiments.
     *
     * @param listener
     * @param timeout negative values are treated as 0.
     */
    @Deprecated
    private static void asyncUpdateExperiments(final OnUpdateExperimentsListener listener, int timeout) {
        if (!isSdkRunning()) {
            Context context = ExperimentManager.getInstance().getContext();
            if (listener != null && context != null) {
                ErrorHelper errorHelper = new ErrorHelper(context);
                ErrorHelper.ErrorCodes errorCodes = errorHelper.new ErrorCodes();
                listener.updateExperimentsFailed(errorCodes.errorNotInit, "SDK not init.");
                return;
            }
        }
        if (timeout < 0) {
            timeout = 0;
        }
        // Unlike getSourceExperiments, this goes to updateExperiments on the manager.
        ExperimentManager.getInstance().updateExperiments(listener, timeout);
    }

    /**
     * check whether updating experiment is succeed or not.
     *
     * @return Returns true if updating success.
     */
    public static boolean isObtainExperimentsSucceed() {
        return ExperimentManager.getInstance().isObtainExperimentsSucceed();
    }
    /**
     * whether this experiment is the first hit
     *
     * @param experiment
     * @return Returns true if this is the first hit
     */
    public static boolean isFirstHit(String experiment) {
        // A null or empty id throws NullPointerException instead of returning.
        if (TextUtils.isEmpty(experiment)) {
            throw new NullPointerException("ExperimentId can't be empty.");
        }
        int currentExpHitCount = ExperimentManager.getInstance().getHitCount(experiment);
        // -1 marks an unknown id. It is logged and the method returns false.
        if (currentExpHitCount == -1) {
            try {
                throw new Exception("ExperimentId is not exist.");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            return false;
        }
        // A count of 0 or 1 counts as a first hit; 2 or more returns false.
        return currentExpHitCount < 2;
    }

    /**
     * get boolean value
     *
     * @param key
     * @param defaultValue
     * @return boolean value
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // The stored value must already have the exact boxed type. An Integer 1 stored under key
        // returns defaultValue here, not 1.0.
        Object objValue = ExperimentManager.getInstance().getValue(key, defaultValue);
        if (objValue instanceof  Boolean) {
            return (Boolean) objValue;
        }
        return defaultValue;
    }

    /**
     * get ABTestConfig object
     *
     * @return ABTestConfig object
     */
    public static ABTestConfig getConfig() {
        return ExperimentManager.getInstance().getConfig();
    }

    /**
     * get double value
     *
     * @param key
     * @param defaultValue
     * @return double object
     */
    public static double getDouble(String key, double defaultValue) {
        Object objValue = ExperimentManager.getInstance().getValue(key, defaultValue);
        if (objValue instanceof  Double) {
            return (Double) objValue;
        }
        return defaultValue;
    }

    /**
     * get float value
     *
     * @param key
     * @param defaultValue
     * @return float object
     */
    public static float getFloat(String key, float defaultValue) {
        Object objValue = ExperimentManager.getInstance().getValue(key, defaultValue);
        // A Double is not narrowed: a stored Double 0.5 returns defaultValue.
        if (objValue instanceof  Float) {
            return (Float) objValue;
        }
        return defaultValue;
    }

    /**
     * 得到的预期值
     *
     * @param key
     * @param defaultValue
     * @return integer object
     */
    public static int getInteger(String key, int defaultValue) {
        Object objValue = ExperimentManager.getInstance().getValue(key, defaultValue);
        if (objValue instanceof Integer) {
            return (Integer) objValue;
        }
        return defaultValue;
    }

    /**
     * 获取json object
     *
     * @param key
     * @param defaultValue
     * @return json object from String
     */
    public static JSONObject getJSONObject(String key, JSONObject defaultValue) {
        Object objValue = ExperimentManager.getInstance().getValue(key, defaultValue);
        // Only a String value is parsed, into a new JSONObject on each call. Any other type, a
        // JSONObject included, and malformed JSON both return defaultValue.
        if (objValue instanceof  String) {
            try {
                JSONObject jsonObject = null;
                jsonObject = new JSONObject((String) objValue);
                return jsonObject;
            } catch (JSONException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * get object
     *
     * @param key
     * @param defaultValue
     * @return Object
     */
    public static Object getObject(String key, Object defaultValue) {
        // No type check; the caller gets whatever the manager returns.
        return ExperimentManager.getInstance().getValue(key, defaultValue);
    }

    /**
     * get string
     *
     * @param key
     * @param defaultValue
     * @return string
     */
    public static String getString(String key, String defaultValue) {
        Object objValue = ExperimentManager.getInstance().getValue(key, defaultValue);
        if (objValue instanceof String) {
            return (String) objValue;
        }
        return defaultValue;
    }

    /**
     * 获取实验tag
     *
     * @param moduleName 模块名字
     * @return tag
     */
    public static String getTag(String moduleName) {
        return ExperimentManager.getInstance().getTag(moduleName);
    }

    /**
     * 获取当前命中的实验
     *
     * @return JSONObject of the hit experiment
     */
    public static JSONObject getHitExperiment() {
        return ExperimentManager.getInstance().getHitExperiment();
    }

    /**
     * get the hit experiment of a module
     *
     * @param moduleName 模块名
     * @return JSONObject of the hit experiment
     */
    public static JSONObject getHitExperiment(String moduleName) {
        return ExperimentManager.getInstance().getHitExperiment(moduleName);
    }

    /**
     * get experiment codes
     *
     * @return experiment codes
     */
    public static List<String> getExperimentCodes() {
        return ExperimentManager.getInstance().getExperimentCodes();
    }

    /**
     * get params value
     *
     * @param moduleName
     * @param keyName
     * @param defaultValue
     * @return object
     */
    public static Object getParamsValue(String moduleName, String keyName, Object defaultValue) {
        return ExperimentManager.getInstance().getParamsValue(moduleName, keyName, defaultValue);
    }

    public static String getExperimentLayerName(String layer) {
        return ExperimentManager.getInstance().getExperimentLayerName(layer);
    }


}
