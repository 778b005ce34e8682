/*
 * Drains queued WebView page-load records from the WebViewX5Proxy singleton and turns each one
 * into JSON summaries that are kept in two in-memory lists. doSerialize polls each record and
 * derives its load duration from load_url_start and page_finish. When a record's duration is in
 * range and above the threshold, it also builds a full "singleton" copy through
 * serializeSingletons, which types each field with packageJson and prunes sub-resources with
 * filterSubResource. Each in-range record also gets a compact metrics entry whose timings are
 * offsets from the start. Results build up across calls until clearCache empties them.
 */
package com.tencent.qapmsdk.webview;

import com.tencent.qapmsdk.Magnifier;
import com.tencent.qapmsdk.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对打点数据进行序列化操作，转成json
 */
public class WebViewSerialize {
    /**
     * Shared instance created lazily by getInstance; volatile so the double-checked lock publishes
     * a fully built object.
     */
    private static volatile WebViewSerialize instance;
    /**
     * Compact per-page entries from serializeMetrics; the synchronized wrapper makes each add or
     * clear run under the list's lock.
     */
    public List<JSONObject> metrics = Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * Full copies of slow pages, built by serializeSingletons.
     */
    public List<JSONObject> singletons = Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * Duration above which a page counts as slow, in the same units as the timestamps it is
     * compared against; default 2000.
     */
    private long threshold = 2 * 1000;

    /**
     * The int, string, long and double lists tell packageJson how to convert each string value; a
     * key found in none of them is not copied into a singleton.
     */
    private final List<String> JSON_INT_TYPE = Arrays.asList("apn_type", "proxy_type", "hostcount", "layer_num", "is_system_kernel");
    private final List<String> JSON_STRING_TYPE = Arrays.asList("url", "referer", "main_resource", "version", "bread_crumb_id");
    private final List<String> JSON_LONG_TYPE = Arrays.asList("page_start", "first_byte_stamp", "first_word",
            "first_word_stamp", "first_screen", "first_screen_stamp", "dom_loading", "layout_elapsed",
            "page_finish", "qproxy_strategy", "render_elapsed", "parser_elapsed", "dom_interactive",
            "dom_content_loaded_event_start", "dom_content_loaded_event_end", "dom_complete", "frame_start_time",
            "frame_end_time", "total_layer_mem", "base_time", "load_url_start");
    private final List<String> JSON_DOUBLE_TYPE = Arrays.asList("socket_reuse_pro", "quic_pro", "min_layer_size", "max_layer_size");
    /**
     * packageJson copies none of these keys, so serializeSingletons always sets each of them to an
     * empty array.
     */
    private final List<String> JSON_ARRAY_TYPE = Arrays.asList("fps_json_arr", "cpu_info_json_arr", "memory_info_json_arr", "network_info_json_arr", "gpu_info_json_arr");


    public WebViewX5Proxy webViewProxy;

    /**
     * Binds to the proxy singleton whose queue doSerialize drains and clears.
     */
    public WebViewSerialize()
    {
        webViewProxy = WebViewX5Proxy.getInstance();
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from building two objects.
     */
    public static WebViewSerialize getInstance() {
        if (null == instance) {
            synchronized (WebViewSerialize.class) {
                if (null == instance) {
                    instance = new WebViewSerialize();
                }
            }
        }
        return instance;
    }

    public void setThreshold(long value) {
        this.threshold = value;
    }

    /**
     * Only this method removes entries from the two lists.
     */
    public void clearCache() {
        metrics.clear();
        singletons.clear();
    }

    /**
     * Timestamps arrive as strings and are parsed to longs: load_url_start "1000" and page_finish
     * "4500" give 3500, which with the default threshold of 2000 yields both a singleton and a
     * metrics entry with is_slow 1. Records with a negative duration, or one above
     * Integer.MAX_VALUE, are dropped.
     */
    public void doSerialize() {
        ConcurrentLinkedQueue<JSONObject> monitorData = webViewProxy.getMonitorData();
        try {
            while (true) {
                if (monitorData.isEmpty()) {
                    break;
                }
                JSONObject data = monitorData.poll();
                long start = Long.valueOf(data.getString("load_url_start"));
                long end = Long.valueOf(data.getString("page_finish"));
                long duration = end - start;
                if (duration >= 0 && duration <= Integer.MAX_VALUE) {
                    if (duration > threshold) {
                        JSONObject singleton = serializeSingletons(data);
                        if (null != singleton) {
                            singletons.add(singleton);
                        } else {
                            // A slow record whose singleton cannot be built gets no metrics entry
                            // either.
                            continue;
                        }
                    }
                    JSONObject metrics = serializeMetrics(data, start, end);
                    if (null != metrics)
                        this.metrics.add(metrics);
                }
            }
        } catch (JSONException e) {
            // The first missing key or unparseable number ends the whole loop, so records still
            // queued are not processed in this call.
            Magnifier.ILOGUTIL.exception("webview ", e);
        } catch (NumberFormatException e) {
            Magnifier.ILOGUTIL.exception("webview ", e);
        } finally {
            // Runs whether the loop finished or threw, so the proxy is cleared after every call.
            webViewProxy.clear();
        }
    }

    /**
     * Converts the string value by whichever list holds the key, checked in the order int, string,
     * double, long; apn_type "3" becomes the int 3. A value that does not parse throws
     * NumberFormatException, which serializeSingletons does not catch, so it reaches doSerialize.
     */
    private void packageJson(JSONObject            data, JSONObject result, String key) throws JSONException
    {
        if (JSON_INT_TYPE.contains(key))
        {
            result.put(key, Integer.valueOf(data.getString(key)));
        } else if (JSON_STRING_TYPE.contains(key))
        {
            result.put(key, data.getString(key));
        } else if (JSON_DOUBLE_TYPE.contains(key))
        {
            result.put(key, Double.valueOf(data.getString(key)));
        } else if (JSON_LONG_TYPE.contains(key))
        {
            result.put(key, Long.valueOf(data.getString(key)));
        }
    }

    /**
     * Keeps the string entries of sub_resource_arr in their order, except those that contain any
     * host in Config.whiteHttpHosts; entries that are not strings fail the cast and are skipped.
     */
    private JSONArray filterSubResource(JSONArray sub_resource_arr) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < sub_resource_arr.length(); i++) {
            String subResourceURL = "";
            try {
                subResourceURL = (String) sub_resource_arr.get(i);
            } catch (Exception e) {
                continue;
            }
            boolean isMatched = false;
            for (String host : Config.whiteHttpHosts) {
                if (subResourceURL.contains(host)) {
                    isMatched = true;
                    break;
                }
            }
            if (!isMatched) {
                result.put(subResourceURL);
            }
        }
        return result;
    }

    /**
     * Every timing except page_finish is its raw stamp minus start: start 1000 and first_word
     * "1300" give 300. page_finish is the full duration, and dom_content_loaded_event uses the
     * _end stamp. A missing key returns null, while a non-numeric value throws
     * NumberFormatException to the caller.
     */
    private JSONObject serializeMetrics(JSONObject data, long start, long end) {
        JSONObject metrics = new JSONObject();
        try {
            metrics.put("category", "webview_x5_metrics");


            long pageFinish = end - start;
            metrics.put("is_slow", pageFinish > threshold ? 1 : 0);

            metrics.put("url", data.getString("url"));
            metrics.put("apn_type", Integer.valueOf(data.getString("apn_type")).longValue());
            metrics.put("first_word", Long.valueOf(data.getString("first_word")) - start);
            metrics.put("first_screen", Long.valueOf(data.getString("first_screen")) - start);
            metrics.put("page_finish", pageFinish);
            metrics.put("dom_loading", Long.valueOf(data.getString("dom_loading")) - start);
            metrics.put("dom_interactive", Long.valueOf(data.getString("dom_interactive")) - start);
            metrics.put("dom_content_loaded_event", Long.valueOf(data.getString("dom_content_loaded_event_end")) - start);
            metrics.put("dom_complete", Long.valueOf(data.getString("dom_complete")) - start);


        } catch (JSONException e) {
            return null;
        }

        return metrics;
    }

    /**
     * Copies every key packageJson knows, in typed form, replaces sub_resource_json_arr with its
     * filtered form, and adds start_monitor_time and stop_monitor_time next to load_url_start and
     * page_finish.
     */
    private JSONObject serializeSingletons(JSONObject data) {
        JSONObject singletons = new JSONObject();
        try {
            singletons.put("category", "webview_x5_singleton");


            Iterator<String> iter = data.keys();
            String key = "";
            while (iter.hasNext()) {
                key = iter.next();
                if (key.equals("sub_resource_json_arr")) {
                    singletons.put("sub_resource_json_arr", filterSubResource(data.getJSONArray("sub_resource_json_arr")));
                    continue;
                }
                if (key.equals("load_url_start")) {
                    singletons.put("start_monitor_time", data.getLong(key));
                }
                if (key.equals("page_finish")){
                    singletons.put("stop_monitor_time", data.getLong(key));
                }
                packageJson(data,singletons,key);
            }

            for (String tmp : JSON_ARRAY_TYPE)
            {

                singletons.put(tmp, new JSONArray());
            }

            // These calls only check presence: get throws JSONException for an absent key, so a
            // record without main_resource or sub_resource_json_arr yields null.
            singletons.get("main_resource");
            singletons.get("sub_resource_json_arr");

        } catch (JSONException e) {
            return null;
        }

        return singletons;
    }
}
