/*
 * Robolectric tests of RpcManager: a request carrying a protobuf message is submitted, answered by
 * the local backend started through Backend, and the outcome reaches a TaskObserver. Result turns
 * that callback into a blocking wait, so a test reads response or error after await. A second
 * HttpServer gives answers the backend does not, a negative Trpc-Ret header and an empty body;
 * tests switch to it by changing serverUrl, which the proxied AppConfig reads on every call. The
 * static helpers useBackend and call are shared with other test classes.
 */
package com.ralrotia.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import bellenor.FcgiOnboard;
import bellenor.FcgiUserprofile;

// LIB-01: one backend RPC through RpcManager to the backend stand-in and back, and its error paths.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RpcManagerTest {
    private static HttpServer odd;
    private static final AtomicInteger oddCalls = new AtomicInteger();
    /**
     * Volatile, so a URL written by the test thread is seen by whichever thread asks the proxy for
     * the server URL.
     */
    private static volatile String serverUrl;

    /** Answers as RpcTask's caller sees it: the response or the error, once. */
    public static class Result implements TaskObserver {
        /**
         * Counts down on the first answer of either kind; await fails the test if none arrives
         * within 20 seconds and returns this so calls chain.
         */
        final CountDownLatch done = new CountDownLatch(1);
        public RpcResponse response;
        public RpcError error;

        @Override
        public void onResponse(RpcRequest request, RpcResponse response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onError(RpcRequest request, RpcError error) {
            this.error = error;
            done.countDown();
        }

        public Result await() throws InterruptedException {
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // A server that answers as the backend may but the stand-in never does.
        odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 200 with no body (length -1) but Trpc-Ret -3 and message busy; oddCalls counts
        // hits so the retry can be checked.
        odd.createContext("/trpc", exchange -> {
            oddCalls.incrementAndGet();
            exchange.getResponseHeaders().set("Trpc-Ret", "-3");
            exchange.getResponseHeaders().set("Trpc-Error-Msg", "busy");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Answers 200 with no body and no extra headers.
        odd.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        odd.start();
    }

    @AfterClass
    public static void stopServers() {
        odd.stop(0);
    }

    /** Points the app's RPCs at the backend stand-in. */
    @Before
    public void pointAtBackend() throws Exception {
        useBackend();
    }

    /**
     * Takes the server URL from Backend.start and installs a proxy AppConfig: getServerUrl returns
     * the current serverUrl, long methods 0, String methods "QZ", and everything else null.
     */
    public static void useBackend() throws Exception {
        serverUrl = Backend.start();
        AccountManager.getInstance().setDeviceInfoProvider((AppConfig) Proxy.newProxyInstance(
                AppConfig.class.getClassLoader(), new Class<?>[]{AppConfig.class},
                (proxy, method, args) -> method.getName().equals("getServerUrl") ? serverUrl
                        : method.getReturnType() == long.class ? 0L : method.getReturnType() == String.class ? "QZ" : null));
    }

    /**
     * Builds a request for the service path, attaches the message, submits it with a fresh Result
     * as observer and blocks until it answers.
     */
    public static Result call(String service, com.google.protobuf.GeneratedMessageV3 message) throws InterruptedException {
        RpcRequest request = new RpcRequest(service);
        request.setPbRequest(message);
        Result result = new Result();
        RpcManager.submitTaskWithListener(request, result);
        return result.await();
    }

    @Test
    public void requestAndAnswerMakeTheRoundTrip() throws Exception {
        String phone = "86-13800000001";
        // Asks for a code, then logs in with the last code the backend stored for that phone; both
        // replies must have rCode 1, and a first login returns a positive UID with firstLogin set.
        Result sent = call("fcgi/onboard/getvcode", FcgiOnboard.FcgiLoginGetVcodeReq.newBuilder().setPhoneNo(phone).build());
        FcgiOnboard.FcgiLoginGetVcodeRsp vcode = sent.response.parseResponse(FcgiOnboard.FcgiLoginGetVcodeRsp.getDefaultInstance());
        assertEquals(1, vcode.getRCode());

        Result login = call("fcgi/onboard/login", FcgiOnboard.FcgiLoginCheckVcodeReq.newBuilder()
                .setPhoneNo(phone).setVCode(Backend.get().users.lastCode(phone)).build());
        FcgiOnboard.FcgiLoginCheckVcodeRsp rsp = login.response.parseResponse(FcgiOnboard.FcgiLoginCheckVcodeRsp.getDefaultInstance());
        assertEquals(1, rsp.getRCode());
        assertTrue(rsp.getUID() > 0);
        assertTrue(rsp.getFirstLogin());
        assertTrue(login.response.getServerEndTime() >= login.response.getServerStartTime());
    }

    @Test
    public void httpErrorIsRetriedOnceThenReported() throws Exception {
        // An unknown service path gets HTTP 404; the request is retried once, then fails with
        // errorType 9003 and the HTTP status as code.
        RpcRequest request = new RpcRequest("fcgi/nosuch/service");
        request.setPbRequest(FcgiOnboard.FcgiLoginGetVcodeReq.getDefaultInstance());
        Result result = new Result();
        RpcManager.submitTaskWithListener(request, result);
        result.await();
        assertEquals(9003, result.error.errorType);
        assertEquals(404, result.error.code);
        assertTrue(request.isRetried());
    }

    @Test
    public void fcgiRetRefusalReachesObserverAndListeners() throws Exception {
        // A TaskListener on RpcManager hears errors from every task; its onError forwards to a
        // second Result so the test can wait for it and check it got the very RpcError the
        // observer got.
        Result heard = new Result();
        RpcManager.addListener(new TaskListener() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                heard.onError(request, error);
            }
        });
        // A session key the backend refuses yields errorType 9005, code 100 and the server message
        // "session expired".
        Result result = call("fcgi/userprofile/qzgetuserinfo", FcgiUserprofile.FcgiQZGetUserInfoReq.newBuilder()
                .setUID(1).setSKey("not a session").build());
        assertEquals(9005, result.error.errorType);
        assertEquals(100, result.error.code);
        assertEquals("session expired", result.error.getServerMessage());
        assertSame(result.error, heard.await().error);
    }

    @Test
    public void negativeTrpcRetIsRetriedThenReported() throws Exception {
        // The negative Trpc-Ret fails the first attempt, which is retried, giving two hits, then
        // errorType 9004 with the header's -3 and busy.
        serverUrl = "http://127.0.0.1:" + odd.getAddress().getPort();
        oddCalls.set(0);
        Result result = call("trpc", FcgiOnboard.FcgiLoginGetVcodeReq.getDefaultInstance());
        assertEquals(9004, result.error.errorType);
        assertEquals(-3, result.error.code);
        assertEquals("busy", result.error.message);
        assertEquals(2, oddCalls.get());
    }

    @Test
    public void emptyBodyParsesToTheDefaultInstance() throws Exception {
        serverUrl = "http://127.0.0.1:" + odd.getAddress().getPort();
        // An empty 200 body counts as success, and parsing it gives the response type's default
        // instance.
        Result result = call("empty", FcgiOnboard.FcgiLoginGetVcodeReq.getDefaultInstance());
        assertNull(result.error);
        assertEquals(FcgiOnboard.FcgiLoginGetVcodeRsp.getDefaultInstance(),
                result.response.parseResponse(FcgiOnboard.FcgiLoginGetVcodeRsp.getDefaultInstance()));
    }

    @Test
    public void requestWithoutMessageFailsBeforeSending() throws Exception {
        // With no protobuf message set, the task fails before sending, with errorType 9001 and
        // code 3.
        RpcRequest request = new RpcRequest("fcgi/onboard/getvcode");
        Result result = new Result();
        RpcManager.submitTaskWithListener(request, result);
        result.await();
        assertEquals(9001, result.error.errorType);
        assertEquals(3, result.error.code);
        assertNotNull(result.error.message);
    }
}
