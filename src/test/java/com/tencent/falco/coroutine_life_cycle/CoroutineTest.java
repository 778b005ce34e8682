/*
 * Checks two coroutine helpers from Java. The first is sendPbAwait, which turns a callback-style
 * request into a suspending call that yields a CommonRsp; runBlocking drives it against an echoing
 * sender that answers on its own thread. The second is an IOController subclass whose startCheck
 * work and coroutine Job follow its start and stop calls, with counters recording each hook.
 */
package com.tencent.falco.coroutine_life_cycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.MessageNano;
import com.tencent.falco.base.CommonRsp;
import com.tencent.falco.base.IRequestSender;
import com.tencent.falco.base.KotlinAsncHelperKt;
import com.tencent.falco.base.RequestError;
import com.tencent.now.wns.proxy.proto5.nano.ForwardReq;
import com.tencent.now.wns.proxy.proto5.nano.ForwardRsp;

import org.junit.Test;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Job;

public class CoroutineTest {

    /** Answers a request by echoing its busiBuf, or fails for command 0. */
    static class EchoSender implements IRequestSender {
        @Override
        public <ReqType extends MessageNano, RspType extends MessageNano> void sendPb(int serviceId, int cmdId, ReqType reqBody,
                Class<RspType> rspClazz, RequestHandler<RspType> handler) {
            // The answer comes from a new thread, so it reaches the handler from another thread
            // rather than inline inside sendPb.
            new Thread(() -> {
                if (cmdId == 0) {
                    handler.onFail(new RequestError(-1, "no such command"));
                    return;
                }
                try {
                    // Needs a public no-argument constructor on rspClazz, and the casts hold only
                    // for the ForwardReq and ForwardRsp types this test passes.
                    RspType rsp = rspClazz.getConstructor().newInstance();
                    ((ForwardRsp) rsp).busiBuf = ((ForwardReq) reqBody).busiBuf;
                    handler.onSucceed(rsp);
                } catch (ReflectiveOperationException e) {
                    handler.onFail(new RequestError(-2, e.toString()));
                }
            }).start();
        }
    }

    // FALCO-33: sendPbAwait suspends until the sender answers, with the response or the error
    @Test
    public void sendPbAwait() throws Exception {
        ForwardReq req = new ForwardReq();
        req.busiBuf = new byte[]{7};
        // runBlocking blocks the test thread until the suspend call ends. The lambda hands its
        // continuation cont straight to sendPbAwait, which is how Java calls a Kotlin suspend
        // function. With cmdId 2, the echo returns busiBuf {7}.
        CommonRsp<ForwardRsp> ok = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> KotlinAsncHelperKt.sendPbAwait(new EchoSender(), 1, 2, req, ForwardRsp.class, cont));
        // If ok is false, the assertion message shows the error text, or "null" when there is
        // none.
        assertTrue(String.valueOf(ok.error == null ? null : ok.error.msg), ok.ok);
        assertEquals(7, ok.rsp.busiBuf[0]);
        // Command 0 makes the sender fail with code -1. That code must come back inside
        // CommonRsp.error rather than as a thrown exception.
        CommonRsp<ForwardRsp> failed = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> KotlinAsncHelperKt.sendPbAwait(new EchoSender(), 1, 0, req, ForwardRsp.class, cont));
        assertFalse(failed.ok);
        assertEquals(-1, failed.error.code);
    }

    static class Controller extends IOController {
        int started;
        int stopped;

        @Override
        protected void onStart() {
            started++;
        }

        @Override
        protected void onStop() {
            stopped++;
        }
    }

    // FALCO-34: a controller runs checked work only while started; stop cancels its jobs for good
    // and the controller sees its stop
    @Test
    public void lifeCycleController() {
        Controller c = new Controller();
        final int[] ran = {0};
        // Called before start, so the block must not run and ran stays 0.
        c.startCheck(() -> {
            ran[0]++;
            return Unit.INSTANCE;
        });
        assertEquals(0, ran[0]);
        c.start();
        c.startCheck(() -> {
            ran[0]++;
            return Unit.INSTANCE;
        });
        assertEquals(1, ran[0]);
        // Takes the Job from the controller's coroutine context so it can be checked after stop.
        Job job = c.getCoroutineContext().get(Job.Key);
        assertTrue(job.isActive());
        c.stop();
        assertEquals(1, c.stopped);
        // Restarting after stop does not revive the old Job, which stays cancelled, while onStart
        // runs a second time, so started reaches 2.
        c.start();
        assertTrue(job.isCancelled());
        assertEquals(2, c.started);
    }
}
