/*
 * Resolves a route URL to an explicit Activity Intent and launches it. The host-to-target table is
 * filled once, by reflection, when the singleton is first built. build(String) prefixes the
 * provider's scheme, buildForUrl parses the text, and build(Uri) checks the scheme and host
 * against that table. On a match it fills a navigator with the Intent, flags, an optional
 * interceptor and the query parameters. Callers chain further extras or options onto the
 * navigator, then call jump(), which may hand off to the interceptor once before starting the
 * Activity.
 */
package com.ralrotia.route;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.ralrotia.biz.AppBizHub;
import com.ralrotia.biz.BizProvider;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.log.Logger;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DMRouter {
    private static final String TAG = "DMRouter";

    /**
     * Keyed by URI host only. Written only by the constructor and read by build(Uri) for every
     * lookup.
     */
    private Map<String, DMRouterMeta> routeMap = new HashMap<>();

    public static DMRouter getInstance() {
        return DMRouterHolder.INSTANCE;
    }

    /**
     * Calls the loader method named by DMRouterProcessor and passes it routeMap to fill. If that
     * class or method is missing, the exception is only logged and the map stays empty, so every
     * navigator built afterwards cannot handle its URL.
     */
    private DMRouter() {
        // load DMRouterInit.loadDMRouter
        try {
            Class clazz = Class.forName(DMRouterProcessor.DMROUTER_INIT_FULL_CLASS_NAME);
            Method m = clazz.getDeclaredMethod(DMRouterProcessor.METHOD_LOAD_DMROUTER, Map.class);
            m.invoke(clazz, routeMap);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Creates a new {@code DMRouteNavigator}
     * @param url the url does not contain scheme, e.g. build("chat/102") is used if 'eggplant://chat/102' need to be jumped
     * @return navigator the destination
     */
    public DMRouteNavigator build(String url) {
        BizProvider bizProvider = AppBizHub.getInstance().getBizProvider();
        // With no known scheme, the URL cannot be completed, so an empty navigator is returned and
        // its jump() yields false.
        if (bizProvider == null || bizProvider.getScheme() == null) {
            // can not jump which the scheme is unknown
            if (bizProvider == null) {
                Logger.error(TAG, "null provider");
            } else {
                Logger.error(TAG, "null biz");
            }
            return buildForUrl(null);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s://%s" , bizProvider.getScheme().toLowerCase(), url));
        return buildForUrl(sb.toString());
    }

    /**
     * Creates a new {@code DMRouteNavigator}
     * @param url the url contains scheme, e.g. buildForUrl() is used if 'eggplant://chat/102' need to be jumped
     * @return navigator the destination
     */
    public DMRouteNavigator buildForUrl(String url) {
        Uri uri = null;
        if (url != null) {
            // Trimming stops leading or trailing whitespace from ending up in the parsed scheme or
            // query.
            uri = Uri.parse(url.trim());
        }
        return build(uri);
    }

    /**
     * Creates a new {@code DMRouteNavigator}
     * @param uri temporarily saved in 'uri' property of the navigator
     * @return navigator the destination
     */
    public DMRouteNavigator build(Uri uri) {
        // Each early return below gives a navigator with no Intent and canHandler false. Its
        // withValue and other calls then do nothing, and jump() returns false.
        DMRouteNavigator navigator = new DMRouteNavigator();
        if (uri == null) {
            return navigator;
        }
        String scheme = uri.getScheme();
        BizProvider bizProvider = AppBizHub.getInstance().getBizProvider();
        if (bizProvider == null || bizProvider.getScheme() == null) return navigator;
        String bizScheme = bizProvider.getScheme().toLowerCase();
        if (scheme == null || !bizScheme.equals(scheme)) return navigator;
        String host = uri.getHost();
        if (host == null || host.length() == 0) { return navigator; }
        if (!routeMap.containsKey(host)) return navigator;

        DMRouterMeta meta = routeMap.get(host);
        int flags = meta.flags;
        Intent intent = new Intent();
        intent.addFlags(flags);
        // Builds an explicit Intent that targets the registered class inside this application's
        // package.
        intent.setComponent(new ComponentName(AppContextHolder.getAppContext(), meta.targetClassName));
        if (meta.interceptClassName != null) {
            try {
                // A new interceptor is created through its no-arg constructor on every build. If
                // that fails, the error is logged and the navigator continues without an
                // interceptor.
                DMRouteInterceptor interceptor = (DMRouteInterceptor)Class.forName(meta.interceptClassName).newInstance();
                navigator.setInterceptor(interceptor);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        navigator.setIntent(intent);
        // Set only once a route has matched, which is what lets jump() proceed.
        navigator.setCanHandler(true);
        navigator.setUri(uri);
        Set<String> keys = uri.getQueryParameterNames();
        if (keys != null) {
            for (String key : keys) {
                String va = uri.getQueryParameter(key);
                navigator.withValue(key, va);
            }
        }
        return navigator;
    }

    /**
     * An inner builder for one navigation. Every Intent mutator checks for a null Intent, so
     * chaining on an unmatched navigator is harmless.
     */
    public class DMRouteNavigator {
        private boolean canHandler = false;

        private Intent intent;
        private Uri uri;

        private boolean intercepted = false;
        private DMRouteInterceptor interceptor = null;

        /**
         * The current Activity is captured when the navigator is created. withActivity replaces it
         * for launches that must start from a different Activity.
         */
        private Activity activity = AppContextHolder.getCurrentActivity();
        /**
         * Any negative value means a plain startActivity. Zero or more means
         * startActivityForResult.
         */
        private int requestCode = -1;
        private boolean needFinishCaller = false;

        public DMRouteNavigator withValue(String key, String value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }
            return this;
        }

        public DMRouteNavigator withValue(String key, int value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }
            return this;
        }

        public DMRouteNavigator withValue(String key, double value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }
            return this;
        }

        public DMRouteNavigator withValue(String key, float value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }
            return this;
        }

        public DMRouteNavigator withValue(String key, long value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }
            return this;
        }

        public DMRouteNavigator withValue(String key, boolean value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }
            return this;
        }

        public DMRouteNavigator withObject(String key, Serializable value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }
            return this;
        }

        public DMRouteNavigator withObject(String key, Parcelable value) {
            if (intent != null) {
                intent.putExtra(key, value);
            }
            return this;
        }

        public DMRouteNavigator withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public DMRouteNavigator withRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public DMRouteNavigator setData(Uri data) {
            if (intent != null) {
                intent.setData(data);
            }
            return this;
        }

        public DMRouteNavigator setAction(String action) {
            if (intent != null) {
                intent.setAction(action);
            }
            return this;
        }

        public DMRouteNavigator addFlags(int flags) {
            if (intent != null) {
                intent.addFlags(flags);
            }
            return this;
        }

        public DMRouteNavigator setFlags(int flags) {
            if (intent != null) {
                intent.setFlags(flags);
            }
            return this;
        }

        public void setCanHandler(boolean canHandler) {
            this.canHandler = canHandler;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public Intent getIntent() { return this.intent; }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() { return this.uri; }

        public DMRouteNavigator setInterceptor(DMRouteInterceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public DMRouteNavigator needFinishCaller(boolean needFinishCaller) {
            this.needFinishCaller = needFinishCaller;
            return this;
        }

        /**
         * The checks run in order: route matched, caller Activity present, interceptor consulted,
         * then launch.
         */
        public boolean jump() {
            if (!canHandler) {
                // if the scheme of provider is empty and the uri of 'build' does not start with scheme, the jump() will not work, just return to outer.
                return false;
            }
            if (activity == null) {
                // can not jump
                return false;
            }

            // the interceptor is only asked once; a later jump() goes on directly
            if (interceptor != null && !intercepted) {
                // The flag is set before onIntercept runs. An interceptor that calls jump() on
                // this navigator therefore reaches doJump instead of being asked again. This
                // branch returns true even though nothing has started yet.
                intercepted = true;
                interceptor.onIntercept(this);
                return true;
            }
            return doJump(requestCode, needFinishCaller);
        }

        /**
         * Public entry that skips the canHandler and activity checks. Any exception from starting
         * the Activity, including a missing Activity or Intent, is caught and reported as false.
         */
        public boolean doJump(int requestCode, boolean needFinishCaller) {
            try {
                if (requestCode >= 0) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
                if (needFinishCaller) {
                    // Runs only after the start call returned without throwing. If launching
                    // fails, the caller Activity stays open.
                    activity.finish();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    private static class DMRouterHolder {
        /**
         * Created on the first getInstance() call. The JVM's class initialisation ensures the
         * constructor, and so the route loading, runs once even across threads.
         */
        private static final DMRouter INSTANCE = new DMRouter();
    }
}
