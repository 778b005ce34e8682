/*
 * Checks small pieces of the performance monitor: how PathResolver names request paths, the
 * first-packet stamp, and how WebViewSerialize splits queued page records into metrics and
 * singletons. Both serialize tests fill WebViewX5Proxy's shared monitor queue with records from
 * page() and expect doSerialize to drain it.
 */
package com.tencent.qapmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.qapmsdk.socket.handler.FirstPackageInputFactory;
import com.tencent.qapmsdk.socket.handler.PathResolver;
import com.tencent.qapmsdk.socket.model.SocketInfo;
import com.tencent.qapmsdk.webview.WebViewSerialize;
import com.tencent.qapmsdk.webview.WebViewX5Proxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QapmPiecesTest {

    // FALCO-43: request paths are named, first packets stamped, slow pages serialized apart
    @Test
    public void qapmPieces() throws Exception {
        // In these cases a /cgi-bin/ path keeps only its last segment, another path just loses its
        // leading slash, and the query is dropped.
        assertEquals("x", PathResolver.getPathResolver().resolve("/cgi-bin/x?a=1"));
        assertEquals("a/b", PathResolver.getPathResolver().resolve("/a/b?x"));

        SocketInfo info = new SocketInfo();
        // A single byte of input is enough to give info a positive first-package stamp.
        new FirstPackageInputFactory().create().onInput(new byte[1], 0, 1, 1, info);
        assertTrue(info.firstPackageStamp > 0);

        WebViewSerialize serialize = WebViewSerialize.getInstance();
        // Earlier results are cleared so the index checks below see only these two pages.
        serialize.clearCache();
        WebViewX5Proxy.getInstance().getMonitorData().add(page(1000, 1500));
        // The first page takes 500 ms from start to finish and the second 2500 ms. Only the second
        // is flagged slow, so the cutoff lies between the two.
        WebViewX5Proxy.getInstance().getMonitorData().add(page(1000, 3500));
        serialize.doSerialize();
        assertEquals(2, serialize.metrics.size());
        assertEquals(0, serialize.metrics.get(0).getInt("is_slow"));
        assertEquals(1, serialize.metrics.get(1).getInt("is_slow"));
        // The two pages yield a single singleton record.
        assertEquals(1, serialize.singletons.size());
        assertEquals("webview_x5_singleton", serialize.singletons.get(0).getString("category"));
        assertTrue(WebViewX5Proxy.getInstance().getMonitorData().isEmpty());
    }

    // a page whose start time is empty is dropped without crashing the caller
    @Test
    public void emptyTimestampDoesNotCrash() throws Exception {
        JSONObject bad = page(1000, 1500);
        bad.put("load_url_start", "");
        WebViewX5Proxy.getInstance().getMonitorData().add(bad);
        WebViewSerialize.getInstance().doSerialize();
        assertTrue(WebViewX5Proxy.getInstance().getMonitorData().isEmpty());
    }

    /**
     * Times are stored as decimal strings, and each paint and dom mark is set 100 ms after the
     * start.
     */
    private static JSONObject page(long start, long end) throws Exception {
        JSONObject o = new JSONObject();
        o.put("load_url_start", String.valueOf(start));
        o.put("page_finish", String.valueOf(end));
        o.put("url", "http://127.0.0.1/p");
        o.put("apn_type", "1");
        for (String k : new String[]{"first_word", "first_screen", "dom_loading", "dom_interactive",
                "dom_content_loaded_event_end", "dom_complete"}) {
            o.put(k, String.valueOf(start + 100));
        }
        o.put("main_resource", "http://127.0.0.1/p");
        o.put("sub_resource_json_arr", new JSONArray().put("http://127.0.0.1/a.js"));
        return o;
    }
}
