/*
 * Serialises ForwardReq and ForwardRsp with MessageNano.toByteArray, then reads them back into
 * fresh instances with mergeFrom. The test then checks that each asserted field survives the trip:
 * a long beyond int range, negative ints, a byte array and a nested AuthInfo inside a repeated
 * field.
 */
package com.tencent.now.wns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.protobuf.nano.MessageNano;
import com.tencent.now.wns.proxy.proto5.nano.AuthInfo;
import com.tencent.now.wns.proxy.proto5.nano.ForwardReq;
import com.tencent.now.wns.proxy.proto5.nano.ForwardRsp;

import org.junit.Test;

public class ForwardEnvelopeTest {

    // FALCO-42: the forward envelope survives the wire, ints, longs, bytes and nested auth infos
    @Test
    public void envelopeRoundTrip() throws Exception {
        ForwardReq req = new ForwardReq();
        // 1234567890123 is larger than Integer.MAX_VALUE (2147483647), so this checks that uid
        // keeps all 64 bits.
        req.uid = 1234567890123L;
        req.tinyid = 42L;
        req.platform = 3;
        req.versionCode = 1029;
        // Negative values, -1 here and -3 for busiErrorCode below, check that the sign comes back
        // intact.
        req.targetEnv = -1;
        req.busiBuf = new byte[]{1, 2, 3};
        AuthInfo auth = new AuthInfo();
        auth.originalIdType = 2;
        req.authInfo = new AuthInfo[]{auth};
        // mergeFrom fills an empty ForwardReq from the bytes, so every asserted value comes only
        // from the encoded form, not from the object that was sent.
        ForwardReq back = MessageNano.mergeFrom(new ForwardReq(), MessageNano.toByteArray(req));
        assertEquals(1234567890123L, back.uid);
        assertEquals(42L, back.tinyid);
        assertEquals(1029, back.versionCode);
        assertEquals(-1, back.targetEnv);
        assertArrayEquals(new byte[]{1, 2, 3}, back.busiBuf);
        assertEquals(2, back.authInfo[0].originalIdType);

        ForwardRsp rsp = new ForwardRsp();
        rsp.proxyCode = 7;
        rsp.busiErrorCode = -3;
        ForwardRsp rspBack = MessageNano.mergeFrom(new ForwardRsp(), MessageNano.toByteArray(rsp));
        assertEquals(7, rspBack.proxyCode);
        assertEquals(-3, rspBack.busiErrorCode);
    }
}
