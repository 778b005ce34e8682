/*
 * Checks that TRpcReporter, once registered, turns a failed RPC into a trpc_request_problem event
 * and a JSON log line under the TRpcRequestReport tag. It reuses RpcManagerTest's helpers to point
 * requests at the local backend and to block until the one call has answered before the assertions
 * run.
 */
package com.ralrotia.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.rpc.RpcManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bellenor.FcgiUserprofile;

// LIB-02: a failed RPC is reported as trpc_request_problem with its request and error.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TRpcReporterTest {

    @Test
    public void failedRequestIsReported() throws Exception {
        RpcManagerTest.useBackend();
        List<String> events = new CopyOnWriteArrayList<>();
        BootConfig.getInstance().addListener(events::add);
        TRpcReporter.register();

        RpcManagerTest.call("fcgi/userprofile/qzgetuserinfo", FcgiUserprofile.FcgiQZGetUserInfoReq.newBuilder()
                .setUID(7).setSKey("stale").build());

        assertTrue(events.contains("trpc_request_problem"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TRpcRequestReport");
        // The newest log line under the tag is parsed as JSON; a stale session key is refused with
        // code 100, reported as error_type 9005 with retry 0, and request_json carries the request
        // fields, including SKey.
        JsonObject report = JsonParser.parseString(logs.get(logs.size() - 1).msg).getAsJsonObject();
        assertEquals("error", report.get("type").getAsString());
        assertEquals("fcgi/userprofile/qzgetuserinfo", report.get("fcgi").getAsString());
        assertEquals("9005", report.get("error_type").getAsString());
        assertEquals("100", report.get("error_code").getAsString());
        assertEquals("0", report.get("retry").getAsString());
        assertTrue(report.get("request_json").getAsString().contains("\"SKey\": \"stale\""));
    }
}
