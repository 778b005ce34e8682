/*
 * Wraps the callback-style IRequestSender.sendPb in a suspend function. The coroutine pauses until
 * the handler fires, then resumes with a CommonRsp that holds either the response or the
 * RequestError, plus a success flag.
 */
package com.tencent.falco.base

import com.google.protobuf.nano.MessageNano
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun <ReqType : MessageNano, RspType : MessageNano> sendPbAwait(sender: IRequestSender, cmd: Int, subCmd: Int, request: ReqType, rspClass: Class<RspType>): CommonRsp<RspType> {
    return suspendCoroutine<CommonRsp<RspType>> { continuation: Continuation<CommonRsp<RspType>> ->
        sender.sendPb(cmd, subCmd, request, rspClass, object : IRequestSender.RequestHandler<RspType> {
            override fun onSucceed(rsp: RspType) {
                continuation.resume(CommonRsp(rsp, null, true))
            }

            override fun onFail(requestError: RequestError) {
                // A failure resumes normally instead of throwing, so callers check the flag rather
                // than catch an exception.
                continuation.resume(CommonRsp(null, requestError, false))
            }
        })
    }
}
